package io.tellevan.UltimatePOS.odata.odatamodel.entity;

import io.tellevan.UltimatePOS.util.HODataQuery;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;

//Todo, podriamos mejorar los entities sacando además el crud en dedicated crud entity manager.
public abstract class EntityOdataModel<T, ID> {

    //OData Data Model NameSpace
    private String nameSpace;
    //TODO, estas variables tal vez se puedes instanciar al momento del @Autowire (init)
    private CsdlEntityType entityType;
    private CsdlEntitySet entitySet;
    private CsdlEntityContainer entityContainer;
    private FullQualifiedName fqnContainer;
    private FullQualifiedName entityFqn;

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public CsdlEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(CsdlEntityType entityType) {
        this.entityType = entityType;
    }

    public CsdlEntitySet getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(CsdlEntitySet entitySet) {
        this.entitySet = entitySet;
    }

    public FullQualifiedName getFqnContainer() {
        return fqnContainer;
    }

    public void setFqnContainer(FullQualifiedName fqnContainer) {
        this.fqnContainer = fqnContainer;
    }

    public FullQualifiedName getEntityFqn() {
        return entityFqn;
    }

    public void setEntityFqn(FullQualifiedName entityFqn) {
        this.entityFqn = entityFqn;
    }

    /**
     * Names of the root properties a request may group or select by. isValidPropertyList checks
     * against this list.
     */
    public List<CsdlProperty> getValidGroupProperties() {
        return validGroupProperties;
    }

    public void setValidGroupProperties(List<CsdlProperty> validGroupProperties) {
        this.validGroupProperties = validGroupProperties;
    }

    /**
     * Returns a OData Entity Container
     *
     * @return the entityContainer
     */
    public CsdlEntityContainer getEntityContainer() {
        // Holds the same instance that was passed to setEntityContainer.
        return entityContainer;
    }

    /**
     * List of properties for grouping (Roots properties entity)
     */
    private List<CsdlProperty> validGroupProperties = new ArrayList<>();


    /**
     * Set the OData Entity Container and initialize container automatically
     *
     * @param container
     */
    public void setEntityContainer(CsdlEntityContainer container) {
        // The container must be stored before initEntity runs, because setEntitySet(String) adds
        // the new set to this container.
        this.entityContainer = container;
        // The container name becomes the tenant, and therefore the namespace, of this model.
        initEntity(container.getName());
    }

    /**
     * Initialize the model  as Tenant data
     *
     * @param tenant
     */
    protected abstract void initEntity(String tenant);

    /**
     * Return a {@link EntityCollection} with Oly the requested properties
     *
     * @param query
     * @return
     * @throws ODataApplicationException
     */
    public abstract EntityCollection getOptionalCollection(HODataQuery query) throws ODataApplicationException;

    /**
     * Translate an entity Model to {@link Entity}
     *
     * @return
     * @throws ODataApplicationException
     */
    public abstract Entity modelAsEntity(Object entity) throws ODataApplicationException;

    /**
     * * Translate an {@link Entity} to a entity Model (POJO)
     *
     * @return
     * @throws ODataApplicationException
     */
    public abstract T entityAsModel(Entity entity) throws ODataApplicationException;

    /**
     * *return the properties list are searchables
     *
     * @return
     */
    public List<String> searchables() {
        // Default is an empty list, meaning nothing is searchable. Subclasses override it to
        // expose property names.
        return new ArrayList<>();
    }

    /**
     * Return a List{@link Entity} for consume.
     *
     * @return
     * @throws ODataApplicationException
     */
    public List<Entity> getList() throws ODataApplicationException {
        //TODO. Validar si se puede optimizar de mejor manera este método.
        return getOptionalCollection(null).getEntities();
    }

    /**
     * Set Name and entity Type  to {@link CsdlEntitySet}, and add to the current {@link CsdlEntityContainer}
     *
     * @param setName Name of {@link CsdlEntitySet}
     */
    protected void setEntitySet(String setName) {
        // entityFqn must already be set, since it becomes the set's type. Call setEntityFqn first.
        // Unlike the plain setter, this overload also registers the set in the container.
        entitySet = new CsdlEntitySet().setName(setName);
        entitySet.setType(entityFqn);
        entityContainer.getEntitySets().add(entitySet);
    }

    /*
     * Validate a list Grouping property.
     * @param propertyNames List properties requested
     * @return Null if not error or content invalid property.
     */
    public String isValidPropertyList(List<String> propertyNames) {
        // Returns null both when nothing was requested and when every requested name is valid.
        if (propertyNames == null || propertyNames.isEmpty()) {
            return null;
        }

        /*
         *  If validGroupProperties is an empty list. Set invalid properties.
         */
        if (validGroupProperties == null || validGroupProperties.isEmpty()) {
            //Content list in Error Message.
            String errorMessage = "";
            int index = 0;
            // Create Error Message
            for (String string : propertyNames) {
                //If the element is last, not add comma ','.
                if (index++ == propertyNames.size() - 1) {
                    // When no grouping properties are configured, every requested name counts as
                    // invalid. For ["a", "b"] the result is "a, b".
                    errorMessage += string;
                } else {
                    errorMessage += string + ", ";
                }
            }
            //TODO, Optimizar el validador si le pasan un String vacio, da error. "$select="
            return errorMessage;
        } else {
            //Verify all Request properties is valid
            for (String string : propertyNames) {
                boolean valid = false;
                for (CsdlProperty csdlProperty : validGroupProperties) {
                    // Matching is exact and case-sensitive against CsdlProperty names.
                    if (csdlProperty.getName().equals(string)) {
                        //propierty its valid. Go to nex String
                        valid = true;
                        break;
                    }
                }
                //If optionalProperty unnable to valid. Return invalid string.
                if (!valid) {
                    // Only the first invalid name is reported, even if later ones are also
                    // invalid.
                    return string;
                }
            }
            //if Finish request properties without error. Return null
            return null;
        }
    }

    /**
     * Generate URI for entity
     * TODO ES MEJOR DEVOLVER UN STRING Y NO ESTA CLASE
     * MANDAR EXCEPCIONES ODATA. Habria que lanzar un try antes de invocar este método.
     */
    protected URI uriGenerator(String name, ID keyId) throws ODataApplicationException {
        try {
            // Integer keys go into the URI unquoted and all other keys are quoted. For example,
            // "folio" with 5 gives folio(5), and "folio" with "A12" gives folio('A12').
            if (keyId.getClass().getName().equals(Integer.class.getName())) {
                //URI que no verifica int como (\'1\')
                return new URI(name + "(" + keyId + ")");
            } else {
                // URI usada cuando es String (\'1\')
                return new URI(name + "(\'" + keyId + "\')");
            }
        } catch (URISyntaxException e) {
            throw new ODataApplicationException("Internal error find Entity whith key (\'" + keyId + "\')",
                    HttpStatusCode.INTERNAL_SERVER_ERROR.getStatusCode(),
                    Locale.ROOT, HttpStatusCode.INTERNAL_SERVER_ERROR.getInfo());
        }
    }

    /**
     * Generate a new {@link Property} as Primitive Type
     * TODO, datos manual como (userType) , (isCollection).
     *
     * @param name Property name
     * @param valueType See {@link ValueType}
     * @param value Value for the property
     * @return {@link Property}
     */
    protected Property generateProperty(String name, ValueType valueType, Object value) {
        // Primitive properties carry no type name, so the first argument is null.
        Property prop = new Property(null, name, valueType, value);
        return prop;
    }

    /**
     * Genera un nuevo {@link Property} as Enum Tipe
     * TODO, datos manual como (userType) , (isCollection).
     *
     * @param name Property name
     * @param valueType See {@link ValueType}
     * @param value Value for the property
     * @param type emun name type
     * @return {@link Property}
     */
    protected Property enumProperty(String name, ValueType valueType, Object value, String type) {
        // Enum properties carry their enum type name so the serializer can resolve it.
        Property prop = new Property(type, name, valueType, value);
        return prop;
    }

    /**
     * Return the relation collection.
     *
     * @param relatedName
     * @param entity
     * @return
     */
    public List<?> getRelatedCollection(final String relatedName, final Entity entity) {
        //TODO, continuar con las consultas
        return null;
    }


//Todo,Metodos para getOptional con paginación, ordenacion y filtros

}
