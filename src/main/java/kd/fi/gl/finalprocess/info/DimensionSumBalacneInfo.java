package kd.fi.gl.finalprocess.info;

/**
 * 按维度（币别等）汇总的余额：汇兑损益凭证的损益、损失两方各持一份
 */
public class DimensionSumBalacneInfo {
}
