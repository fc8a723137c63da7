package kd.fi.gl.constant;

/**
 * 初始余额相关数据表常量
 */
public class InitBalance extends GLField implements IBalance {
    /** 初始余额 数据实体名称 **/
    public static final String ENTITY = "gl_initbalance";
}
