package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Paged service over an in-memory list. The list passed in is kept by reference, so save and
 * delete change the caller's list too.
 */
public class InMemoryPaginableservice<T> implements PaginableService<T, String>,PageableService<T> {

    private List<T> data ;
    
    
    public List<T> getData() {
        return data;
    }
    
    public void setData(List<T> data) {
        this.data = data;
    }

    
    public InMemoryPaginableservice(List<T> data) {
        this.data = data;
    }
    
    /**
     * Get / retrieve
     * 
     * @param id Id to find in orden to get it 
     * 
     * @return the found object or an empty object if the object to find doesnt exists.
     */
    @Override
    public Optional<T> get(String id){
        // Return early on an empty list, because data.get(0) is needed below to find the element
        // class.
        if(data.isEmpty()) return Optional.empty();

        T firstItem = data.get(0);
        // The getter is looked up on the first element's class only, and getDeclaredMethod does
        // not see inherited methods, so getUuid must be declared on that class.
        Class<T> tClass = (Class<T>) firstItem.getClass(); 
        

        try {
            Method mt = tClass.getDeclaredMethod("getUuid",null);
            
            for(T item: data ){
                UUID uuid = (UUID) mt.invoke(item,null);

                // The id must equal the UUID's string form exactly. A null id or null UUID throws
                // NullPointerException, which the catch below does not cover.
                if(uuid.toString().compareTo(id) == 0 ){
                    return Optional.of(item);
                }
            }
        } 
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
            // Reflection failures are printed and treated as not found.
            e.printStackTrace();
            return Optional.empty();
        }

        return Optional.empty();
    }
    @Override
    public Iterable<T> getAll(){
        return data;
    }
    
    @Override
    public void delete(String id){
        Optional<T> opt = this.get(id);
        // Ids with no match are ignored.
        if(!opt.isPresent()) return ;

        T item = opt.get();

        // List.remove drops the first element equal to the one found.
        data.remove(item);

        return ;
    }

    @Override
    public T save(T object){
        data.add(object);
        return object;
    }

    
    @Override
    public Page<T> findAllPaginable(Pageable pageable) {
        int pageSize = pageable.getPageSize();
        int pageNumber = (int) Math.min(pageable.getOffset(), data.size());


        // pageNumber holds the page offset, capped at the list size. The window is clamped to the list end: with 10
        // items, pageNumber 8 and pageSize 5, overFlow is 3, pageSize becomes 2 and subList(8, 10)
        // is taken.
        if(data.size() <= (pageNumber + pageSize) ){
            int overFlow = (pageNumber + pageSize) - data.size();

            pageSize -= overFlow;
        }
        List<T> content = data.subList(pageNumber, pageNumber + pageSize);

        
        // The total passed to PageImpl is the whole list size.
        Page<T> page = new PageImpl(content,pageable,data.size());


        return page;
    }

    @Override
    public PagePos<?> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros){
        // Negative page numbers are raised to 0, then the page number becomes an item offset; the
        // clamp below uses the unfiltered size.
        if(pageNumber < 0) pageNumber = 0;
        pageNumber = pageNumber * pageSize;
        int requestedPageSize = pageSize;

        if(data.size() <= (pageNumber + pageSize) ){
            int overFlow = (pageNumber + pageSize) - data.size() ;
            
            pageSize -= overFlow;
        }
        


        // an element passes when any of the filters matches its property, read through the getter
        List<T> content = data.stream().filter(
            new Predicate<T>()
            {
              public boolean test(T element)
              {
                Class<T> argClass = (Class<T>) element.getClass();
                // With no filters, every element passes.
                if(filtros.isEmpty()) return true;

                for(Map.Entry<String, Object> filter : filtros.entrySet() ){
                    // Key "name" becomes getter "getName".
                    String method = "get".concat( filter.getKey().substring(0, 1).toUpperCase() +  filter.getKey().substring(1) );
                
                    try{
                       Method mt = argClass.getDeclaredMethod(method, null);
                       Object property = mt.invoke(element,null);
                       
                       // A null property matches only a null filter value.
                       if(Objects.equals(property, filter.getValue())) return true;
                    } 
                    catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
                        e.printStackTrace();
                        // A missing getter rejects the element at once, even if a later filter
                        // would match.
                        return false;
                    }
                }
                return false;
                
              }
            }).collect(Collectors.toList());
        
        

        // The window is clamped to the size of the filtered content.
        int totalFiltered = content.size();
        int fromIndex = Math.min(pageNumber, totalFiltered);
        int toIndex = Math.max(fromIndex, Math.min(pageNumber + pageSize, totalFiltered));
        content = content.subList(fromIndex, toIndex);

        PagePos<T> page = new PagePos<T>();

        page.setTotalItems(new Long(totalFiltered));
        // Counts use the filtered list, rounding up: 10 items with pageSize 3 gives 4 pages, and
        // a pageSize of 0 gives 0.
        page.setTotalPages( new Long ( (requestedPageSize > 0)?  ((totalFiltered + requestedPageSize - 1)/requestedPageSize) : 0 ) ) ;
        page.setRequest(content);

        return page;
    }

    @Override
    public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {

        return null;
    }

    @Override
    public User getOwner() {
        return null;
    }

}
