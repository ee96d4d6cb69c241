package abbi.io.abbisdk;

/**
 * Result of a played step, passed from a step handler to the scheduler. A found element
 * ({@link ElementHighlight}) or a condition branch ({@link BranchOutcome}).
 */
public interface Outcome {
}
