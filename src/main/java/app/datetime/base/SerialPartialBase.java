/*
 * Abstract PartialBase subtype that adds only a fixed serialVersionUID constant and a protected
 * constructor.
 */
package app.datetime.base;

public abstract class SerialPartialBase extends PartialBase {

    /** Serialization version */
    private static final long serialVersionUID = 276453175381783L;

    /**
     * Constructor.
     */
    protected SerialPartialBase() {
        super();
    }

}
