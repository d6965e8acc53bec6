/*
 * Holds String constants naming folio properties, such as the place code and the initial and final
 * folio. The empty private constructor stops other classes from creating an instance, though not
 * reflection.
 */
package io.tellevan.UltimatePOS.domain.property;

public class FolioProperty {

    private FolioProperty() {
    }

    public static final String UUID = "uuid";
    
    public static final String PLACE = "place";

    public static final String PLACECODE = "placeCode";

    public static final String FOLIO = "folio";

    public static final String INITIALFOLIO = "initialFolio";

    public static final String FINALFOLIO = "finalFolio";

    public static final String TYPE = "type";

    public static final String OWNER = "owner";

    public static final String ENTERPRISE = "enterprise";
    

}
