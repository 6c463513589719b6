/*
 * Contract for a named substitution value that is read-only once built and is changed only by
 * rebuilding through modify() and its Builder.
 */
package oracle.dbtools.rest.script.model.substitution;

public interface SQLSubVariable {

    String getName();

    String getValue();

    Builder modify();

    interface Builder {

        SQLSubVariable build();

        Builder name(String name);

        Builder value(String values);

        String getName();

        String getValue();

    }

}
