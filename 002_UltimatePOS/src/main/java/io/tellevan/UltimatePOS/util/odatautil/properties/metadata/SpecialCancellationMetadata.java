/*
 * Declares the SpecialCancellation entity type, keyed by a string id, with creation and range
 * timestamps, cost and price, and place and user fields. It also provides a navigation binding to
 * the ItemsProcesseds set and a place/user property set for grouping. All fields are static
 * constants built at class load in textual order.
 */
package io.tellevan.UltimatePOS.util.odatautil.properties.metadata;

import java.util.Arrays;
import java.util.Collections;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;

public class SpecialCancellationMetadata {

    public static final String ENTITY="SpecialCancellation";
    public static final String ENTITYSET="SpecialCancellations";

    private SpecialCancellationMetadata(){
    }


    private static final CsdlProperty[] PROPERTIES = new CsdlProperty[]{
            new CsdlProperty().
                    setName("id").
                    setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().
                    setName("createdOn").
                    setType(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName()),
            new CsdlProperty().
                    setName("initialDate").
                    setType(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName()),
            new CsdlProperty().
                    setName("endDate").
                    setType(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName()),
            new CsdlProperty().
                    setName("cost").
                    setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
            new CsdlProperty().
                    setName("price").
                    setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
            new CsdlProperty().
                    setName("place").
                    setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().
                    setName("user").
                    setType(EdmPrimitiveTypeKind.String.getFullQualifiedName())

    };

    /**
     * Path and target are both ItemsProcesseds. ENTITYSET is a compile-time String constant, so
     * reading it does not require the item metadata class to be initialized.
     */
    public static final CsdlNavigationPropertyBinding[] NAVIGATION_BINDINGS=new CsdlNavigationPropertyBinding[]{
      new CsdlNavigationPropertyBinding().setPath(SpecialCancellationItemMetadata.ENTITYSET).setTarget(SpecialCancellationItemMetadata.ENTITYSET)
    };
    /**
     * Must stay above ENTITY_TYPE; if it moved below, singletonList would capture null as the key
     * during class loading.
     */
    private static final CsdlPropertyRef KEY=new CsdlPropertyRef().setName("id");


    public static final CsdlEntityType ENTITY_TYPE =  new CsdlEntityType().setName(ENTITY).
            setKey(Collections.singletonList(KEY)).
            setProperties(Arrays.asList(PROPERTIES));


    /**
     * The grouping columns are separate CsdlProperty objects whose names and String types repeat
     * the place and user entries of PROPERTIES, so change both together.
     */
    public static final CsdlProperty [] GROUPLIST = new CsdlProperty[]{
            new CsdlProperty().
                    setName("place").
                    setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().
                    setName("user").
                    setType(EdmPrimitiveTypeKind.String.getFullQualifiedName())
    };

}
