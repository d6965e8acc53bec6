/*
 * Declares the OData schema for sales. It holds the property-name constants shared with code that
 * fills and reads entities, the Sale entity type keyed by folio, and a smaller property set for
 * grouped results. The static arrays are wrapped into lists when the class loads, and Java runs
 * these initializers in textual order, so each array must stay above the field that wraps it.
 */
package io.tellevan.UltimatePOS.util.odatautil.properties.metadata;

import java.util.Arrays;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;

public class SaleMetadata {

    public static final String ENTITY = "Sale";
    public static final String ENTITYSET="Sales";

    /**
     * These names are used both in the CSDL below and by callers building entities, so changing a
     * value renames the property as clients see it.
     */
    public static final String UUID = "uuid";
    public static final String STATUS = "status";
    public static final String FOLIO = "folio";
    public static final String CREATED_ON = "createdOn";
    public static final String PLACENAME = "placeName";
    public static final String PLACEUUID = "placeUuid";

    public static final String CLIENTNAME = "clientName";
    public static final String CLIENTEMAIL = "clientEmail";
    public static final String CLIENTCODE = "clientCode";
    public static final String TOTAL = "total";
    public static final String CLIENTUUID = "clientUuid";
    public static final String PAYMENTMETHODS = "paymentMethods";
    public static final String INVOICEUUID = "invoiceUuid";
    public static final String INVOICESTATUS="invoiceStatus";


    /**
     * Properties exposed for grouped sale results, without uuid, folio or total. Here createdOn is
     * typed Date, while the full entity types it as DateTimeOffset, so a grouped row carries only
     * the calendar day.
     */
    private static final CsdlProperty[] GROUP_PROPERTIES = new CsdlProperty[]{
            new CsdlProperty().setName(CREATED_ON)
                    .setType(EdmPrimitiveTypeKind.Date.getFullQualifiedName()),
            new CsdlProperty().setName(PLACENAME)
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTNAME).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTUUID).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTCODE).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTEMAIL).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(STATUS).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName())
    };


    /**
     * Full property set of the Sale entity type. total is the only Double, and paymentMethods is a
     * single String rather than a collection.
     */
    private static final CsdlProperty[] PROPERTIES = new CsdlProperty[]{

            new CsdlProperty().setName(UUID)
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().setName(FOLIO).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(TOTAL).setType(EdmPrimitiveTypeKind.Double
                    .getFullQualifiedName()),
            new CsdlProperty().setName(INVOICESTATUS).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CREATED_ON)
                    .setType(EdmPrimitiveTypeKind.DateTimeOffset.getFullQualifiedName()),
            new CsdlProperty().setName(PLACENAME)
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().setName(PLACEUUID)
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTNAME).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTUUID).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTCODE).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),
            new CsdlProperty().setName(CLIENTEMAIL).setType(EdmPrimitiveTypeKind.String
                    .getFullQualifiedName()),

            new CsdlProperty().setName(STATUS)
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),

            new CsdlProperty().setName(PAYMENTMETHODS)
                    .setType(EdmPrimitiveTypeKind.String.getFullQualifiedName())

    };
    /**
     * Arrays.asList yields a fixed-size list backed by PROPERTIES, so adding a property means
     * editing the array, not this list.
     */
    private static final List<CsdlProperty> PROPERTIESLIST = Arrays.asList(PROPERTIES);

    /**
     * The key is folio, not uuid, so an entity lookup such as Sales('F-100') matches on folio.
     */
    private static final CsdlPropertyRef[] KEYS = new CsdlPropertyRef[]{
            new CsdlPropertyRef().setName(FOLIO)
    };

    /**
     * Built after KEYS and PROPERTIESLIST; moving it above them would make it read those fields as
     * null during class loading.
     */
    public static final CsdlEntityType ENTITY_TYPE = new CsdlEntityType()
            .setName(ENTITY)
            .setKey(Arrays.asList(KEYS))
            .setProperties(PROPERTIESLIST);

    /**
     * Wraps GROUP_PROPERTIES, which is initialized earlier, so this list is complete even though
     * it sits below ENTITY_TYPE.
     */
    public static final List<CsdlProperty> PROPERTIES_GROUP_LIST = Arrays.asList(GROUP_PROPERTIES);

}
