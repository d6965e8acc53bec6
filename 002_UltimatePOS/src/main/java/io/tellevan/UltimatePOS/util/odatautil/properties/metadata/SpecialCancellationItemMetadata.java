/*
 * Describes the ItemsProcessed entity, whose set name is the target of
 * SpecialCancellationMetadata's navigation binding. It has a string id key, average cost and
 * price, a quantity and item text, plus the list of properties open to text search. The class only
 * holds constants and cannot be instantiated.
 */
package io.tellevan.UltimatePOS.util.odatautil.properties.metadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;

public class SpecialCancellationItemMetadata {

    public static final String ENTITY = "ItemsProcessed";
    public static final String ENTITYSET = "ItemsProcesseds";

    private SpecialCancellationItemMetadata() {
    }

    /**
     * KEY and PROPERTIES must both precede ENTITY_TYPE, because static fields initialize top to
     * bottom.
     */
    private static final CsdlPropertyRef KEY = new CsdlPropertyRef().setName("id");
    private static final CsdlProperty[] PROPERTIES = new CsdlProperty[]{
            new CsdlProperty().setName("id")
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().setName("avgCost")
                    .setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
            new CsdlProperty().setName("avgPrice")
                    .setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
            new CsdlProperty().setName("itemQty")
                    .setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
            new CsdlProperty().setName("item")
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().setName("itemDescription")
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),

    };

    private static final String[] SEARCH = new String[]{"itemDescription"};

    /**
     * Marked abstract and not open, so only the six declared properties are allowed on entities of
     * this type.
     */
    public static final CsdlEntityType ENTITY_TYPE = new CsdlEntityType().
            setName(ENTITY).setAbstract(true).
            setProperties(Arrays.asList(PROPERTIES)).
            setKey(Collections.singletonList(KEY)).
            setOpenType(false);

    /**
     * itemDescription is the only searchable property; SEARCH sits above this field so the list is
     * not built from null.
     */
    public static final List<String> SEARCHABLES = Arrays.asList(SEARCH);


}
