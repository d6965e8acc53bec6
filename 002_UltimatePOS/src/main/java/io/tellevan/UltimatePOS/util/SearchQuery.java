/*
 * Forms a tree of text search conditions applied to a Hibernate Criteria. A leaf, whose selector
 * is AND, OR or NOT, adds a case-insensitive substring match of its value, while an OPEN node
 * hands its child queries to valued. valued picks the branch, so a NONE leaf adds nothing.
 */
package io.tellevan.UltimatePOS.util;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class SearchQuery {

    public static enum NextSelector {
        AND, OR, NOT, NONE, OPEN;
    }

    private NextSelector nextSelector = NextSelector.NONE;
    private Object value;
    private List<SearchQuery> nextQueries;


    public SearchQuery() {
    }

    /**
     * Hibernate conjoins every added criterion, so a one-element and or or narrows the results
     * just like a plain match. NOT excludes rows that contain the value. The value must be a
     * String, or the cast throws ClassCastException.
     */
    public Criteria valuedSingle(Criteria criteria, String name){
        switch (this.nextSelector) {

            case NOT:
                criteria.add(Restrictions.not(Restrictions.ilike(name, (String) value, MatchMode.ANYWHERE)));
                break;
            case AND:
                criteria.add(Restrictions.and(new Criterion[]{Restrictions.ilike(name, (String) value, MatchMode.ANYWHERE)}));
                break;
            case OR:
                criteria.add(Restrictions.or(new Criterion[]{Restrictions.ilike(name, (String) value, MatchMode.ANYWHERE)}));
                break;
            default:
                break;
        }

        return criteria;
    }

    /**
     * Child queries that are not OPEN are applied directly. For an OPEN child, its own children
     * are passed to valued, so deeper OPEN levels recurse the same way. nextQueries must not be
     * null here.
     */
    public Criteria valuedPlural(Criteria criteria, String name){
        for (SearchQuery searchQuery : this.nextQueries) {
            if (searchQuery.getNextSelector() != NextSelector.OPEN) {
                criteria = searchQuery.valued(criteria, name);
            } else {
                for (SearchQuery nextSearch : searchQuery.getNextQueries()) {
                    criteria = nextSearch.valued(criteria,name);
                }
            }
        }
        return criteria;
    }

    public Criteria valued(Criteria criteria, String name) {
        return this.nextSelector == NextSelector.OPEN ? valuedPlural(criteria, name) : valuedSingle(criteria, name);
    }

    public NextSelector getNextSelector() {
        return nextSelector;
    }

    public void setNextSelector(NextSelector nextSelector) {
        this.nextSelector = nextSelector;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<SearchQuery> getNextQueries() {
        return nextQueries;
    }

    public void setNextQueries(List<SearchQuery> nextQueries) {
        this.nextQueries = nextQueries;
    }

}
