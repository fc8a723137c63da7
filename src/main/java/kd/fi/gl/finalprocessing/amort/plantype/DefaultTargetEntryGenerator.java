package kd.fi.gl.finalprocessing.amort.plantype;

/**
 * The amortized side of a plan whose entries take this period's detail amounts as they stand (coefficient one).
 */
public class DefaultTargetEntryGenerator extends AbstractTargetEntryGenerator {
}
