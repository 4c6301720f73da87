package descriptors;

/**
 * Marker interface that declares nothing beyond what BaseDescriptor already requires.
 */
public interface DescriptorContainer extends BaseDescriptor {
}
