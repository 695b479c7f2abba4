/*
 * Record of one reflected member: all five fields are final and set only by the constructor, and
 * callers read them directly.
 */
package unnamed;

/**
 * A member found by reflection: who owns it, the class that declares it, its name, signature and
 * modifiers.
 */
public class MemberBase {
    public final Object owner;
    public final Class containingClass;
    public final String name;
    public final String signature;
    public final int modifiers;

    public MemberBase(Object owner, Class containingClass, String name, String signature, int modifiers) {
        this.owner = owner;
        this.containingClass = containingClass;
        this.name = name;
        this.signature = signature;
        this.modifiers = modifiers;
    }
}
