package descriptors;

/**
 * Joins the declaration and base descriptor contracts and adds a name accessor.
 */
public interface NamedDescriptor extends DeclarationDescriptor, BaseDescriptor {
    String getName();
}
