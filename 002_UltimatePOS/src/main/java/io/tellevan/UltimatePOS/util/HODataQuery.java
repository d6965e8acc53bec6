/*
 * Applies parsed query options to a Hibernate Criteria. Group properties join the given projection
 * list, order entries become ascending or descending sort orders, and every search query is
 * applied to every searchable property name. The lists stay null until set, and a null list skips
 * its step in excecute.
 */
package io.tellevan.UltimatePOS.util;

import java.util.List;

import org.apache.olingo.server.api.ODataRequest;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

public class HODataQuery {

    private ODataRequest request;

    private List<PropertyOrder> orderQuery = null;
    private List<String> groupQuery = null;
    private List<SearchQuery> searchQuery = null;
    private List<String> searchable;
    private boolean empty = true;

    /**
     * True only when the group, search and order lists are all null. An empty list that has been
     * set still counts as present.
     */
    public boolean isEmpty() {
        if (this.groupQuery == null && this.searchQuery == null && this.orderQuery == null)
            return true;
        return false;
    }

    public ODataRequest getRequest() {
        return request;
    }

    public void setRequest(ODataRequest request) {
        this.request = request;
    }

    public List<PropertyOrder> getOrderQuery() {
        return orderQuery;
    }

    public void setOrderQuery(List<PropertyOrder> orderQuery) {
        this.orderQuery = orderQuery;
    }

    public List<String> getGroupQuery() {
        return groupQuery;
    }

    public void setGroupQuery(List<String> groupQuery) {
        this.groupQuery = groupQuery;
    }

    public List<SearchQuery> getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(List<SearchQuery> searchQuery) {
        this.searchQuery = searchQuery;
    }

    public List<String> getSearchable() {
        return searchable;
    }

    public void setSearchable(List<String> searchable) {
        this.searchable = searchable;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public Criteria excecute(Criteria criteria, ProjectionList next) {

        // Null and empty property names are skipped, so they never become group-by projections.
        if (this.getGroupQuery() != null) {
            for (String property : this.getGroupQuery()) {
                if (property != null) {
                    if(!property.isEmpty())
                        next.add(Projections.groupProperty(property));
                }
            }
        }

        // The projection is set before orders and searches are added, so it includes the group
        // properties just added.
        criteria.setProjection(next);

        if (this.getOrderQuery() != null) {
            for (PropertyOrder propertyOrder : this.getOrderQuery()) {
                if (propertyOrder.isDescending()) {
                    criteria.addOrder(Order.desc(propertyOrder.getProperty()));
                } else {
                    criteria.addOrder(Order.asc(propertyOrder.getProperty()));
                }
            }
        }


        // Each searchable name is matched against every search query. With 2 names and 3 queries,
        // valued runs 6 times. The search list must be set whenever searchable is.
        if(this.getSearchable() != null) {
            for (String name : this.getSearchable()) {
                for (SearchQuery searchQuery : this.getSearchQuery()) {
                    criteria = searchQuery.valued(criteria, name);
                }
            }
        }

        // An empty projection list is not applied a second time.
        if (next.getLength() != 0) {
            criteria.setProjection(next);
        }

        return criteria;
    }

}
