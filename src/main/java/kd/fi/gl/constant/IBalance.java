package kd.fi.gl.constant;

/**
 * Marks the constant classes of the balance entities.
 */
public interface IBalance {
}
