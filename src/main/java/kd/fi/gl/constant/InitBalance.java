package kd.fi.gl.constant;

/**
 * 初始余额相关数据表常量
 */
public class InitBalance extends GLField implements IBalance {
}
