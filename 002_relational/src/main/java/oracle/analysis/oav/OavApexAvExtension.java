package oracle.analysis.oav;

/**
 * A named setting of the analytic view, such as its aggregate cache: a name and value, as a
 * classification is.
 */
public class OavApexAvExtension extends OavApexClassification {
}
