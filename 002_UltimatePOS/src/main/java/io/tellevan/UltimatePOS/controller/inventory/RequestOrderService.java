/*
 * Validates, stores, lists and changes request orders for a place within an enterprise, reporting
 * each outcome through a ResponseWrapper status and message. Most methods first resolve the
 * enterprise and the place from their uuid strings and refuse a place that belongs to another
 * enterprise. Fetch, cancel, send and process then also require the order's own place to match.
 * New orders start in CREATE, send moves CREATE to SENT, and cancel moves any status except
 * PROCESSED to CANCEL. Processing a SENT order hands a TransferOrder, linked to it as parent, on
 * to TransferService.
 */
package io.tellevan.UltimatePOS.controller.inventory;

import io.tellevan.UltimatePOS.controller.ResponseWrapper;
import io.tellevan.UltimatePOS.controller.WrapperResponseStatus;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.RequestOrder;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class RequestOrderService {
	private static Logger LOGGER = LoggerFactory.getLogger(RequestOrderService.class);
	
	/**
	 * Has the same type as placeService, but only createRequestOrder looks places up through this
	 * field.
	 */
	private PlaceService sucursalService;
	private OperationService operationService;
	private PresentationService presentationService;
	private FolioService folioService;
	private EnterpriseService enterpriseService;
	private MyUserDetailsService myUserDetailsService;
	private PlaceService placeService;
	/**
	 * Receives the transfer built when a SENT request order is processed.
	 */
	private TransferService transfer;
	/**
	 * All dependencies arrive through setters, so each field stays null until Spring has called
	 * its setter.
	 */
	@Autowired
	public void setSucursalService(PlaceService sucursalService) {
		this.sucursalService = sucursalService;
	}
	@Autowired
	public void setOperationService(OperationService operationService) {
		this.operationService = operationService;
	}
	
	@Autowired
	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}
	
	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}
	
	@Autowired
	public void setEnterpriseService(EnterpriseService enterpriseService) {
		this.enterpriseService = enterpriseService;
	}
	@Autowired
	public void setMyUserDetailsService(MyUserDetailsService myUserDetailsService) {
		this.myUserDetailsService = myUserDetailsService;
	}
	
	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService = placeService;
	}
	
	@Autowired
	public void setTransfer(TransferService transfer) {
		this.transfer = transfer;
	}
	/**
	 * Checks the enterprise, the place, that the uuid is unused, and each item's presentation, in
	 * that order. The first failure returns with nothing saved. On success the order gets a new
	 * folio for its place, status CREATE and the calling user's owner.
	 */
	public ResponseWrapper createRequestOrder(String enterprise,RequestOrder order, Authentication auth)
	{
		ResponseWrapper<RequestOrder> theResponse = new ResponseWrapper<RequestOrder>();
		LocalDateTime now = LocalDateTime.now();
		theResponse.setTimestamp(now);
		// The principal is cast to the domain User and reloaded by uuid, and the owner is taken
		// from the reloaded user.
		User usr = (User)auth.getPrincipal();
		usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The enterprise with uuid %s is not correct", enterprise));
			return theResponse;
		}
		
		// The order is saved with the caller's owner, not with the caller.
		User ownerUsr = usr.getOwner();
		Place incomingPlace = order.getPlace();
		// Only the uuid of the incoming place is used here. The stored place is what gets checked
		// against the enterprise and passed to the folio service.
		Optional<Place> place = sucursalService.get(incomingPlace.getUuid().toString()); 
		if(!place.isPresent()) {
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage("No place was found with the uuid provided");
			return theResponse;	
		}

		// The check is textual against UUID.toString, which is lowercase and hyphenated, so the
		// enterprise argument must be written in that form to pass.
		if(!place.get().getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The place is not corresponding with the enterprise %s ", enterprise));
			return theResponse;
		}

		// The client supplies the order uuid. An existing operation of any kind with that uuid
		// blocks creation.
		Optional<Operation> optionalRequest= operationService.get(order.getUuid().toString());
		if(optionalRequest.isPresent())		
		{	
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The request order %s is already exist.",order.getUuid().toString()));
			return theResponse;
		}
		// Every item must name a presentation. Items already visited keep their changes if a later
		// item fails, but nothing reaches the database.
		for (OperationItem itemAux : order.getItems()) {
			Presentation pres = null;
			if((pres = itemAux.getPresentation()) == null) {
				theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
				theResponse.setMessage(String.format("Item %s has not presentation try again", itemAux.getUuid().toString()));
				return theResponse;
			}
			// The stored presentation replaces the client's copy, and it must belong to this
			// enterprise. A presentation from another enterprise comes back null and stops the
			// request.
			pres = presentationService.getPresentationByUuidAndEnterprise(pres.getUuid(), _enterprise);
			if(pres == null)
			{
				theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
				theResponse.setMessage(String.format("This item %s has not presentation with uuid %s", itemAux.getUuid().toString(), itemAux.getPresentation().getUuid().toString()));
				return theResponse;
			}
			itemAux.setPresentation(pres);
			// Linking each item back to the order sets both sides of the relation before the save.
			itemAux.setOperation(order);
		}
		// The folio is consumed only after every check has passed, so a rejected request never
		// reaches the folio service.
		order.setFolio(folioService.consumeFolio(place.get(), TypeFolio.REQUEST_ORDER));
		order.setItems(order.getItems());
		order.setStatus(OperationStatus.CREATE);
		// Anadir propietario
		order.setOwner(ownerUsr);
		operationService.save(order);
		
		
		LOGGER.info("OrderRequest -> " + order.getUuid() + " saved correctly");
		theResponse.setStatus(WrapperResponseStatus.OK);
		theResponse.setMessage("Saved correctly");
		return theResponse;
	}
	
	/**
	 * Returns one page of the place's request orders as maps with the keys uuid, folio, date,
	 * status and placeName, newest first. On success only the entity is set on the wrapper.
	 */
	public ResponseWrapper getAllRequestOrder(String enterprise, String place, SearchMovementOperationDTO filters, Authentication auth)
	{
		ResponseWrapper<List<Map<?,?>>> theResponse = new ResponseWrapper<List<Map<?, ?>>>();
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No enterprise was found with %s uuid", enterprise));
			return theResponse;
		}
		
		Place _place = placeService.get(place).orElse(null);
		if(_place == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No place was found with %s uuid", place));
			return theResponse;
		}
		
		if(!_place.getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The place is not corresping with the enterprise %s ", enterprise));
			return theResponse;
		}
		
		// The callback shapes the Criteria query that operationService runs over RequestOrder
		// rows. The projection and the map transformer turn each row into a key/value map.
		List<Map<?, ?>> orders = operationService.getOperationWithSubClassAndRestirctions(RequestOrder.class, new Function<Criteria, Criteria>() {

			@Override
			public Criteria apply(Criteria t) {
				// The "date" key comes from varCar32, while the date filter and the ordering use
				// audit.createdOn.
				ProjectionList pjList = Projections.projectionList()
						.add(Projections.property("uuid").as("uuid"))
						.add(Projections.property("folio").as("folio"))
						.add(Projections.property("varCar32").as("date"))
						.add(Projections.property("status").as("status"));
						
						pjList.add(Projections.property("place.name").as("placeName"));

						// The alias lets both place.uuid in the restriction and place.name in the
						// projection reach the joined place.
						t.createAlias("place", "place");
						// UUID.fromString throws IllegalArgumentException when the place string is
						// not a uuid.
						t.add(Restrictions.eq("place.uuid", UUID.fromString(place)));
						// Paging is zero-based. For example, pageSize 20 and pageNumber 2 give a
						// first result of 40 and at most 20 rows.
						t.setMaxResults(filters.getPageSize());
						t.setFirstResult(filters.getPageNumber() * filters.getPageSize());
						
						// Null and "" both mean no folio filter.
						if(!StringUtils.isEmpty(filters.getFolio())) 
							t.add(Restrictions.eq("folio", filters.getFolio()));
						
						// The date filter is exact equality on audit.createdOn, not a range.
						if(filters.getDate() != null)
						{
							t.add(Restrictions.eq("audit.createdOn",filters.getDate()));
						}

				
				t.addOrder(Order.desc("audit.createdOn"))
				.setProjection(pjList)
				.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP); // transformer
				return t;
			}
		});
		theResponse.setEntity(orders);
		return theResponse;
	}
	
	/**
	 * Returns one request order after the enterprise, place and ownership checks. An order from
	 * another place gets the same NOT_FOUND message as a missing one, so the two cases cannot be
	 * told apart.
	 */
	public ResponseWrapper getRequestOrder(String enterprise, String place, String requestOrder, Authentication auth)
	{
		ResponseWrapper<RequestOrder> theResponse = new ResponseWrapper<RequestOrder>();
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No enterprise was found with %s uuid", enterprise));
			return theResponse;
		}
		
		Place _place = placeService.get(place).orElse(null);
		if(_place == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No place was found with %s uuid", place));
			return theResponse;
		}
		
		if(!_place.getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The place is not corresponding with the enterprise %s ", enterprise));
			return theResponse;
		}
		
		RequestOrder _requestOrder = operationService.getRequestOrder(UUID.fromString(requestOrder));
		if(_requestOrder == null) 
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		if(!belongsToPlace(_requestOrder, _place))
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		// Audit and owner are cleared on the returned object, so the response carries neither.
		_requestOrder.setAudit(null);
		_requestOrder.setOwner(null);
		theResponse.setStatus(WrapperResponseStatus.OK);
		theResponse.setEntity(_requestOrder);
		theResponse.setMessage("Success!");
		return theResponse;
	}
	
	
	/**
	 * Updates an order whose status is neither CANCEL nor PROCESSED. Non-empty varCar values
	 * overwrite the stored ones, and the stored items are replaced by fresh copies of the input
	 * items. It checks the enterprise of the stored order's place but no particular place.
	 */
	public ResponseWrapper updateRequestOrder(String enterprise,RequestOrder order, Authentication auth)
	{
		ResponseWrapper<RequestOrder> theResponse = new ResponseWrapper<RequestOrder>();
		
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The enterprise %s is not correct", enterprise));
			return theResponse;
		}
		Optional<Operation> optional = operationService.get(order.getUuid().toString());
		// The cast throws ClassCastException if the uuid belongs to an operation that is not a
		// RequestOrder.
		RequestOrder requestOrder = (RequestOrder) optional.orElse(null);
		if(requestOrder == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("The requestOrder %s is not correct.",order.getUuid().toString()));
			return theResponse;	
		}
		
		if(requestOrder.getPlace() == null || !requestOrder.getPlace().getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("The requestOrder %s is not correct.",order.getUuid().toString()));
			return theResponse;	
		}
		
		if(OperationStatus.CANCEL.equals(requestOrder.getStatus()) || OperationStatus.PROCESSED.equals(requestOrder.getStatus()))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("Can not update the request order because the status is of %s ", requestOrder.getStatus()));
			return theResponse;
		}
		
		// Null or empty input leaves a stored value as it is, so these fields cannot be cleared
		// through this method.
		if(!StringUtils.isEmpty(order.getVarCar32()))
			requestOrder.setVarCar32(order.getVarCar32());
		
		if(!StringUtils.isEmpty(order.getVarCar64()))
			requestOrder.setVarCar64(order.getVarCar64());
		
		if(!StringUtils.isEmpty(order.getVarCar256_1()))
			requestOrder.setVarCar256_1(order.getVarCar256_1());
		
		// All items are validated into a separate list first, so a bad presentation returns before
		// the stored items are touched.
		List<OperationItem> newItems = new ArrayList<OperationItem>();
		
		for(OperationItem opItem : order.getItems())
		{
			// Only uuid, quantity and the validated presentation are copied. Any other item field
			// in the request is dropped.
			OperationItem opI  = new OperationItem();
			opI.setUuid(opItem.getUuid());
			opI.setQuantity(opItem.getQuantity());
			Presentation pres = null;
			if ((pres = opItem.getPresentation())==null) {
				theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
				theResponse.setMessage(String.format("Item %s has not presentation try again", opItem.getUuid().toString()));
				return theResponse;
			}
			
			pres =  presentationService.getPresentationByUuidAndEnterprise(pres.getUuid(), _enterprise);
			if(pres == null)
			{
				theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
				theResponse.setMessage(String.format("This item %s has not presentation with uuid %s", opItem.getUuid().toString(), opItem.getPresentation().getUuid().toString()));
				return theResponse;
			}
			opI.setPresentation(pres);
			newItems.add(opI);
		}
		
		// The old items are cleared and saved before the new ones are attached, and only when some
		// exist. The instance returned by save is the one that receives the new items.
		if(requestOrder.getItems()!=null && requestOrder.getItems().size() > 0)
		{
			requestOrder.getItems().clear();
			requestOrder = (RequestOrder) operationService.save(requestOrder);
		}
		
		// Each new item points back at the order so both sides of the relation agree.
		for(OperationItem opI : newItems)
		{
			opI.setOperation(requestOrder);
			requestOrder.getItems().add(opI);
		}
		
		// The updated order is not put in the response. The wrapper carries only status, message
		// and timestamp.
		requestOrder = (RequestOrder) operationService.update(requestOrder);
		
		theResponse.setStatus(WrapperResponseStatus.OK);
		theResponse.setMessage("Updated correctly");
		theResponse.setTimestamp(LocalDateTime.now());
		return theResponse;
	}

	
	/**
	 * Moves an order to CANCEL. A PROCESSED order is refused. An order already in CANCEL returns
	 * OK without another update, so repeating the call succeeds.
	 */
	public ResponseWrapper cancelRequestOrder(String enterprise, String place, String requestOrder, Authentication auth)
	{
		ResponseWrapper theResponse = new ResponseWrapper<>();
		
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No enterprise was found with %s uuid", enterprise));
			return theResponse;
		}
		
		Place _place = placeService.get(place).orElse(null);
		if(_place == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No place was found with %s uuid", place));
			return theResponse;
		}
		
		if(!_place.getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The place is not corresponding with the enterprise %s ", enterprise));
			return theResponse;
		}
		
		RequestOrder _requestOrder = operationService.getRequestOrder(UUID.fromString(requestOrder));
		if(_requestOrder == null) 
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		
		if(!belongsToPlace(_requestOrder, _place))
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		
		if(_requestOrder.getStatus().equals(OperationStatus.PROCESSED))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("Can not cancel the buy order because the status is of %s ", _requestOrder.getStatus()));
			return theResponse;
		}
		
		if(_requestOrder.getStatus().equals(OperationStatus.CANCEL))
		{
			theResponse.setStatus(WrapperResponseStatus.OK);
			theResponse.setMessage("The request order is already canceled");
			return theResponse;
		}
		
		_requestOrder.setStatus(OperationStatus.CANCEL);
		_requestOrder = (RequestOrder) operationService.update(_requestOrder);
		// The status returned by update is re-read to confirm the change was kept, and any other
		// value is reported as ERROR.
		if(!_requestOrder.getStatus().equals(OperationStatus.CANCEL))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("Something went wrong during the cancel process on request order with uuid %s ", requestOrder));
			return theResponse;
		}
		theResponse.setStatus(WrapperResponseStatus.OK);
		theResponse.setMessage(String.format("Request order with uuid %s has been canceled", requestOrder));
		return theResponse;
	}
	
	/**
	 * Moves an order from CREATE to SENT. Any other current status, SENT included, is refused with
	 * ERROR, and the result of update is checked as in cancel.
	 */
	public ResponseWrapper sendRequestOrder(String enterprise, String place, String requestOrder, Authentication auth)
	{
		ResponseWrapper theResponse = new ResponseWrapper<>();
		
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No enterprise was found with %s uuid", enterprise));
			return theResponse;
		}
		
		Place _place = placeService.get(place).orElse(null);
		if(_place == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No place was found with %s uuid", place));
			return theResponse;
		}
		
		if(!_place.getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The place is not corresponding with the enterprise %s ", enterprise));
			return theResponse;
		}
		
		RequestOrder _requestOrder = operationService.getRequestOrder(UUID.fromString(requestOrder));
		if(_requestOrder == null) 
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		
		if(!belongsToPlace(_requestOrder, _place))
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		
		if(!_requestOrder.getStatus().equals(OperationStatus.CREATE))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("Can not send the request order because the status is different of %s ", OperationStatus.CREATE));
			return theResponse;
		}
		
		_requestOrder.setStatus(OperationStatus.SENT);
		_requestOrder = (RequestOrder) operationService.update(_requestOrder);
		if(!_requestOrder.getStatus().equals(OperationStatus.SENT))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("Something went wrong during the send process on request order with uuid %s ", requestOrder));
			return theResponse;
		}
		theResponse.setStatus(WrapperResponseStatus.OK);
		theResponse.setMessage(String.format("Request order with uuid %s has been sent", requestOrder));
		return theResponse;
	}
	
	/**
	 * Requires the request order to be SENT, then returns TransferService.createTransfer's wrapper
	 * unchanged. This method does not change the request order's status itself.
	 */
	public ResponseWrapper processRequestOrder(String enterprise, String place ,String warehouse, String requestOrder, TransferOrder order, Authentication auth, OriginOperation origin)
	{
		ResponseWrapper theResponse = new ResponseWrapper<>();
		
		Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
		if(_enterprise == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No enterprise was found with %s uuid", enterprise));
			return theResponse;
		}
		
		Place _place = placeService.get(place).orElse(null);
		if(_place == null)
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No place was found with %s uuid", place));
			return theResponse;
		}
		
		if(!_place.getEnterprise().getUuid().toString().equals(enterprise))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("The place is not corresponding with the enterprise %s ", enterprise));
			return theResponse;
		}
		
		RequestOrder _requestOrder = operationService.getRequestOrder(UUID.fromString(requestOrder));
		if(_requestOrder == null) 
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		
		if(!belongsToPlace(_requestOrder, _place))
		{
			theResponse.setStatus(WrapperResponseStatus.NOT_FOUND);
			theResponse.setMessage(String.format("No request order was found with %s uuid", requestOrder));
			return theResponse;
		}
		
		if(!_requestOrder.getStatus().equals(OperationStatus.SENT))
		{
			theResponse.setStatus(WrapperResponseStatus.ERROR);
			theResponse.setMessage(String.format("Can not process the request order because the status is different of %s ", OperationStatus.SENT));
			return theResponse;
		}
		
		// The parent link is set before the transfer is created, so the transfer starts out tied
		// to this request order.
		order.setParentOperation(_requestOrder);
		theResponse = transfer.createTransfer(order, enterprise, auth,origin);
		return theResponse;
	}
	
	/**
	 * Compares by uuid value rather than object identity, so a separately loaded place still
	 * matches. An order without a place, or whose place has no uuid, never matches.
	 */
	private static boolean belongsToPlace(RequestOrder requestOrder, Place place)
	{
		return requestOrder.getPlace() != null
				&& requestOrder.getPlace().getUuid() != null
				&& requestOrder.getPlace().getUuid().equals(place.getUuid());
	}
	
	
	
	
}
