/*
 * Builds a per-tenant OData entity data model from a list of EntityOdataModel instances. The
 * constructor derives the namespace and container name from the tenant. initProvider then shares
 * one entity container among all models, registers each model in ManagerODataStorage and assembles
 * the single schema. Later lookups by container, set or type name scan the same models list.
 */
package io.tellevan.UltimatePOS.odata.provider;

import io.tellevan.UltimatePOS.odata.odatamodel.entity.EntityOdataModel;
import io.tellevan.UltimatePOS.util.odatautil.ManagerODataStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.ex.ODataException;

public class ModelProvider extends CsdlAbstractEdmProvider {


    private String containerName = "OdataService";
    /**
     * Suffixed in the constructor. With tenant "acme", this becomes "SelFul.Tellevan.acme-OData"
     * and the container becomes "acmeOdataService".
     */
    private String namespace = "SelFul.Tellevan.";
    private List<CsdlEntityContainerInfo> containersInfo = new ArrayList<>();
    private CsdlEntityContainerInfo containerInfo = new CsdlEntityContainerInfo();
    private CsdlEntityContainer containerGlobal = new CsdlEntityContainer();
    private CsdlSchema schema = new CsdlSchema();
    /**
     * Fully qualified container name built from namespace and containerName;
     * getEntityContainerInfo matches requests against it.
     */
    private FullQualifiedName service;
    private List<EntityOdataModel<?,?>> models;

    public ModelProvider(List<EntityOdataModel<?,?>> models, String tenant){
        this.models = models;
        namespace+=tenant+"-OData";
        containerName = tenant+containerName;
        service = new FullQualifiedName(namespace,containerName);
        // With a null models list, the container, container info and schema are left unpopulated.
        if(models!=null)
            initProvider();
    }

    private void initProvider(){
        List<CsdlEntitySet> entitySets = new ArrayList<CsdlEntitySet>();

        List<CsdlEntityType> types = new ArrayList<CsdlEntityType>();
        containerGlobal.setName(containerName);

        // Every model receives the same container instance, so entity sets added to it are visible
        // through getEntityContainer.
        for(EntityOdataModel<?,?> entityOdataModel: models){
            entityOdataModel.setEntityContainer(containerGlobal);
            types.add(entityOdataModel.getEntityType());
            ManagerODataStorage.addModel(entityOdataModel);
        }

        containerInfo.setContainerName(service);
        containersInfo.add(containerInfo);

        schema.setNamespace(namespace).setEntityContainer(containerGlobal).setEntityTypes(types);
    }

    @Override
    public CsdlEntityContainer getEntityContainer() throws ODataException {
        return containerGlobal;
    }

    /**
     * Always a one-element list holding the schema assembled in initProvider.
     */
    public List<CsdlSchema> getSchemas() throws ODataException {
        return Collections.singletonList(schema);
    }

    /**
     * Returns null when either argument is null or no model passes the check.
     */
    public CsdlEntitySet getEntitySet(final FullQualifiedName entityContainer, final String entitySetName) throws ODataException{
        if(entitySetName==null || entityContainer==null)
            return null;
        for(EntityOdataModel<?,?> model:models){
           // Requires both the model's container name and its namespace to equal the name part of
           // the requested container. The first passing model's container resolves the set.
           if(model.getEntityContainer().getName().equals(entityContainer.getName()) && model.getNameSpace().equals(entityContainer.getName()))
               return model.getEntityContainer().getEntitySet(entitySetName);
        }
        return null;
    }

    @Override
    public CsdlEntityType getEntityType(FullQualifiedName entityTypeName) throws  ODataException{
        if (entityTypeName != null) {
            EntityOdataModel<?, ?> model = getModel(entityTypeName);
            if(model!=null)
                return model.getEntityType();
            return null;
        } else {
            return null;
        }
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName entityContainerName) throws  ODataException{
        // A null name is answered with the default container info.
        if ((entityContainerName == null) || service.equals(entityContainerName)) {
            return containerInfo;
        }else{
            return null;
        }
    }

    /**
     * Compares the string forms of the names, so a model matches only when both namespace and type
     * name agree.
     */
    private EntityOdataModel<?,?> getModel(FullQualifiedName fqn){
        for(EntityOdataModel<?,?> model: models){
            if(model.getEntityFqn().getFullQualifiedNameAsString().equals(fqn.getFullQualifiedNameAsString()))
                return model;
        }
        return null;
    }

}
