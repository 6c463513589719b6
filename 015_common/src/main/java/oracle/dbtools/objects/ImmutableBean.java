package oracle.dbtools.objects;

/**
 * Marks a bean whose properties do not change once it is made, so it can be rendered as an object
 * graph (for example as JSON) through its getters.
 */
public interface ImmutableBean {
}
