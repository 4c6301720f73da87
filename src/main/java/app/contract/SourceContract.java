package app.contract;

/**
 * Marker contract that narrows {@link BaseContract} without adding members.
 */
public interface SourceContract extends BaseContract {
}
