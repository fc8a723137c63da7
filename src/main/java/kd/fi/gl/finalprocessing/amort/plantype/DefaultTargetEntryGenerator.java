package kd.fi.gl.finalprocessing.amort.plantype;

/**
 * The amortized side of a plan whose entries take this period's detail amounts as they stand (coefficient one).
 * The only concrete type of that side, kept though no module class names it.
 */
public class DefaultTargetEntryGenerator extends AbstractTargetEntryGenerator {
}
