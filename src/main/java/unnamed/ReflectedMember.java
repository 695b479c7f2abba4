/*
 * Passes owner, containing class, name, signature and modifiers unchanged to MemberBase.
 */
package unnamed;

public class ReflectedMember extends MemberBase {
    public ReflectedMember(Object owner, Class containingClass, String name, String signature, int modifiers) {
        super(owner, containingClass, name, signature, modifiers);
    }
}
