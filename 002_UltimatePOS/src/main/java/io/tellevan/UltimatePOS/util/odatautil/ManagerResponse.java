/*
 * Static helpers over Olingo's parsed request. They read the resource path segments, key
 * predicates and system query options of a UriInfo, and build the $select part of a context URL,
 * turning serializer failures into an HTTP 500 application error. None of them hold state, so
 * handlers can call them in any order.
 */
package io.tellevan.UltimatePOS.util.odatautil;

import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.SystemQueryOption;

public class ManagerResponse {

    public static List<UriResource> resourceParts(UriInfo uriInfo) {
        return uriInfo.getUriResourceParts();
    }

    public static List<UriParameter> uriKeys(UriResourceEntitySet uriSet) {
        return uriSet.getKeyPredicates();
    }


    /**
     * Counts the path segments; a request for Sales('A1') parses to one entity-set segment, so
     * this returns 1, and uriKeys on that segment yields one key.
     */
    public static int sizeParts(UriInfo uriInfo) {
        return resourceParts(uriInfo).size();
    }

    public static List<SystemQueryOption> GetOptions(UriInfo uriInfo) {
        return uriInfo.getSystemQueryOptions();
    }

    public static String takeSelectList(OData builder, EdmEntityType entityType, SelectOption option) throws ODataApplicationException {
        try {
            // Passing null for the expand option means only the select option shapes the returned
            // list.
            return builder.createUriHelper().buildContextURLSelectList(entityType, null, option);
        } catch (SerializerException e) {
            throw new ODataApplicationException("Errore in create $select list",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(), Locale.ROOT, HttpStatusCode.INTERNAL_SERVER_ERROR.getInfo());
        }
    }

}
