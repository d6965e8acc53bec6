/*
 * Declares paging where the caller passes two Criteria functions, a decorator and a restrictions
 * function, plus varargs values, and gets back a PagePos of DTO.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.util.PagePos;

import java.util.function.Function;

import org.hibernate.Criteria;

public interface PaginableServiceFunction<T,ID,DTO> {
    PagePos<DTO> findAllPaginableFunction(int page, int size, Function<Criteria, Criteria> criteriaDecorator,
                                            Function<Criteria, Criteria> restrictions, Object... values);
}
