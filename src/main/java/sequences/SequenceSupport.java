package sequences;

/**
 * Package-private and adds no members; it only extends SequenceBuilders.
 */
abstract class SequenceSupport extends SequenceBuilders {
}
