package kd.fi.gl.constant;

/**
 * Field names of the voucher (gl_voucher).
 */
public class Voucher extends GLField {
}
