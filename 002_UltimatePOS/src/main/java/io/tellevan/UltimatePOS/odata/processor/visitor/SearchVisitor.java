/*
 * Flattens an Olingo $search expression tree into a list of SearchQuery entries by recursive
 * descent. visit starts with an empty list, and NextSelector dispatches on the node kind to
 * visitTerm, visitUnary or visitBinary; each of these mutates the same list and returns it. A term
 * writes its text into the last entry, and NOT marks the last entry. A binary operator appends a
 * new entry carrying AND or OR. When the right operand is itself binary, it is nested as a fresh
 * sub-list under an OPEN entry.
 */
package io.tellevan.UltimatePOS.odata.processor.visitor;

import io.tellevan.UltimatePOS.util.SearchQuery;
import io.tellevan.UltimatePOS.util.SearchQuery.NextSelector;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.server.api.uri.queryoption.search.SearchBinary;
import org.apache.olingo.server.api.uri.queryoption.search.SearchExpression;
import org.apache.olingo.server.api.uri.queryoption.search.SearchTerm;
import org.apache.olingo.server.api.uri.queryoption.search.SearchUnary;

public class SearchVisitor {
	private enum ExpressionKind{
		Unary, Binary, Term;
	}
	private SearchExpression searchExpression;

	public SearchVisitor(SearchExpression searchExpression){
		this.searchExpression = searchExpression;
	}

	public List<SearchQuery> visit(){
		List<SearchQuery> queries = new ArrayList<SearchQuery>();
		return NextSelector(queries,searchExpression);
	}

	private List<SearchQuery> NextSelector(List<SearchQuery> list,SearchExpression next){
		switch (selectexprExpressionKind(next)) {
			case Binary: return visitBinary(list,next.asSearchBinary());
			case Unary: return visitUnary(list,next.asSearchUnary());
			default:return visitTerm(list,next.asSearchTerm());
		}
	}


	private List<SearchQuery> visitTerm(List<SearchQuery> list,SearchTerm next){
		// Creates an entry on first use, so a leading term or NOT has an entry to write into.
		if(list.isEmpty()) list.add(new SearchQuery());
		list.get(list.size()-1).setValue(next.getSearchTerm());
		return list;
	}

	private List<SearchQuery> visitUnary(List<SearchQuery> list,SearchUnary next){
		if(list.isEmpty()) list.add(new SearchQuery());
		list.get(list.size()-1).setNextSelector(NextSelector.NOT);
		return NextSelector(list,next.getOperand());
	}

	private List<SearchQuery> visitBinary(List<SearchQuery> list, SearchBinary binary){
		list = NextSelector(list,binary.getLeftOperand());
		// Index of the entry appended next, which sits after every entry the left side produced.
		int right = list.size();
		list.add(new SearchQuery());
		SearchQuery rightQuery = list.get(right);
		// A binary right side is nested rather than chained. For example, a OR (b AND c) gives
		// [{a}, {OPEN, value OR, next [{b}, {AND, c}]}].
		if(selectexprExpressionKind(binary.getRightOperand()) == ExpressionKind.Binary){
			rightQuery.setNextSelector(NextSelector.OPEN);
			rightQuery.setValue(binary.getOperator());
			List<SearchQuery> nexSearchQueries = new ArrayList<SearchQuery>();
			rightQuery.setNextQueries(NextSelector(nexSearchQueries,binary.getRightOperand()));
			return list;
		}
		switch (binary.getOperator()){
			case AND: rightQuery.setNextSelector(NextSelector.AND); break;
			// Any operator other than AND is recorded as OR.
			case OR:
			default: rightQuery.setNextSelector(NextSelector.OR); break;
		}
		return NextSelector(list,binary.getRightOperand());
	}

	private ExpressionKind selectexprExpressionKind(SearchExpression expression){
		if(expression.isSearchTerm()) return ExpressionKind.Term;
		// Any expression that is neither a term nor binary is treated as unary.
		return expression.isSearchBinary()?ExpressionKind.Binary:ExpressionKind.Unary;
	}
}
