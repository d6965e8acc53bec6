/*
 * Each test rebuilds it10 and it10_tenant as a LOCAL install with one enterprise, place, user, and
 * a channel of that place on it10-catalogue.fifo. It then builds domain objects in memory. The
 * test hands run a function that turns them into BackendMessages through the running application's
 * SerializerFactory. run starts the daemon with the enterprise and place settings and sends the
 * messages as one bag. It waits until enough msg_messages rows have left CREATED and checks that
 * every non-bag row is PROCESED. The test then reads the tenant tables through row, which
 * qualifies the first table with the tenant schema.
 */
package io.tellevan.UltimatePOS;

import static org.assertj.core.api.Assertions.assertThat;

import io.tellevan.UltimatePOS.catalog.domain.ClientsCatalog;
import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.catalog.domain.MeasureUnitCatalog;
import io.tellevan.UltimatePOS.discount.domain.BenefitDiscount;
import io.tellevan.UltimatePOS.discount.domain.CurrencyDiscount;
import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplicability;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplyTo;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.discount.domain.DiscountType;
import io.tellevan.UltimatePOS.discount.domain.NTimesMDiscount;
import io.tellevan.UltimatePOS.discount.domain.PercentageDiscount;
import io.tellevan.UltimatePOS.discount.domain.PercentageDiscountOperation;
import io.tellevan.UltimatePOS.discount.domain.QuantityDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementBenefithDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementDiscount;
import io.tellevan.UltimatePOS.discount.dto.DeleteDiscounItemDTO;
import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.Comment;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.Direction;
import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.Modifier;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.PricePerPlace;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.dto.DeleteDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemSalableDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemZoneDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.AssignCategoryDTO;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The retrieve job, on a LOCAL install reading its place's channel, persists the catalogue, discount
 * and third-party messages of a bag in the tenant's schema, each through its serializer's services,
 * and records every message as PROCESED.
 */
class RetrieveCatalogueMessagesTest {

	/**
	 * Tenant schema that run, row and the raw queries prefix their tables with.
	 */
	private static final String T = "it10_tenant";

	/**
	 * JUnit makes a new instance per test method by default, so each test gets fresh UUIDs for
	 * these rows.
	 */
	private final UUID enterprise = UUID.randomUUID(), place = UUID.randomUUID(), user = UUID.randomUUID();
	private final JdbcTemplate jdbc = DaemonTestSupport.jdbc();
	/**
	 * URL of the purged queue, set by localInstall and used by run.
	 */
	private String queue;

	@BeforeEach
	void localInstall() throws Exception {
		// Runs before every test, so each test starts from empty tables and an empty queue.
		DaemonTestSupport.createSchemas("it10", T);
		DaemonTestSupport.insertOriginAndTenant("it10", "LOCAL", T);
		jdbc.update("insert into " + T + ".usr_enterprise (uuid, name, deleted) values (?, 'E', false)", enterprise);
		jdbc.update("insert into " + T + ".usr_place (uuid, name, enterprise_uuid) values (?, 'P', ?)", place, enterprise);
		jdbc.update("insert into " + T + ".usr_user (uuid, name) values (?, 'U')", user);
		// The channel belongs to the place rather than the enterprise, which is what a LOCAL
		// install with a place setting reads.
		jdbc.update("insert into " + T + ".usr_channel (channel_uuid_id, channel_str_is_available, channel_str_queue_name, "
				+ "place_uuid_id) values (?, true, 'it10-catalogue.fifo', ?)", UUID.randomUUID(), place);
		queue = DaemonTestSupport.createQueue("it10-catalogue.fifo");
	}

	@Test
	void itemsAndPresentations() throws Exception {
		UUID provider = UUID.randomUUID(), zone = UUID.randomUUID(), category = UUID.randomUUID();
		// The provider, zone and category rows are inserted directly, because the messages only
		// refer to them by UUID.
		jdbc.update("insert into " + T + ".pos_third_partie (dtype, uuid, name) values ('Provider', ?, 'P')", provider);
		jdbc.update("insert into " + T + ".usr_zone (uuid, name) values (?, 'Z')", zone);
		jdbc.update("insert into " + T + ".pos_item_category (uuid, name, item_category_is_delete) values (?, 'C', false)", category);
		Item item = new Item(UUID.randomUUID());
		item.setDescription("Coffee");
		item.setItemType(ItemType.PRESENTATION);
		item.setUnitKey("H87");
		// The assertion expects 1.01, i.e. 1.005 rounded to two places with the half rounding up.
		item.setMinStock(new BigDecimal("1.005"));
		ItemsCatalog itemsCatalog = new ItemsCatalog(UUID.randomUUID());
		itemsCatalog.setItem(item);
		itemsCatalog.setEnterprise(new Enterprise(enterprise));
		// The catalog entry is what the test expects to end up as the ItemsCatalog row in
		// tbl_abstract_relationship.
		item.setCatalog(Arrays.asList(itemsCatalog));
		Presentation presentation = new Presentation(UUID.randomUUID());
		presentation.setClave("CF-1");
		presentation.setQuantity(BigDecimal.ONE);
		presentation.setUnitPrice(new BigDecimal("25"));
		presentation.setPresentationType(PresentationType.PRESENTATION);
		presentation.setItem(item);
		// It has no presentation type, and the stored presentation_type is expected to be null.
		Presentation untyped = new Presentation(UUID.randomUUID());
		untyped.setClave("CF-2");
		untyped.setQuantity(BigDecimal.ONE);
		untyped.setUnitPrice(BigDecimal.TEN);
		untyped.setItem(item);
		Comment comment = new Comment();
		comment.setComment("Sin hielo");
		// The stored comment row is compared with comment.getUuid(), read after the bag is built.
		presentation.addComment(comment);
		PricePerPlace price = new PricePerPlace();
		price.setUuid(UUID.randomUUID());
		price.setPresentation(presentation);
		price.setPlace(new Place(place));
		price.setPrice(new BigDecimal("27.5"));
		price.setValidFrom(Instant.parse("2024-01-01T00:00:00Z"));
		price.setValidTo(Instant.parse("2024-12-31T00:00:00Z"));
		ProviderItem providerItem = new ProviderItem();
		providerItem.setUuid(UUID.randomUUID());
		providerItem.setItem(item);
		providerItem.setProvider(new Provider(provider));
		// The cost refers to the item by UUID and is sent with CREATE_ITEM.
		AverageCost cost = new AverageCost(UUID.randomUUID());
		cost.setItem(item.getUuid());
		cost.setCostAverage(new BigDecimal("12.5"));
		cost.setOperationDate(LocalDateTime.of(2024, 3, 1, 10, 0));
		PlacePresentation placePresentation = new PlacePresentation(UUID.randomUUID());
		placePresentation.setPlace(new Place(place));
		placePresentation.setPresentation(presentation);
		// The category and item are passed as strings. The UPDATE_ITEM message is expected to set
		// pos_item.category_uuid, which the first assertion checks.
		AssignCategoryDTO assign = new AssignCategoryDTO();
		assign.setCategory(category.toString());
		assign.setItems(Arrays.asList(item.getUuid().toString()));

		// The array lists the item before its presentations.
		run(m -> {
			// Serialized before the price change, the CREATE message carries 25. The UPDATE
			// message built later in the same bag carries 26.50, the value expected to be stored.
			BackendMessage created = m.apply(presentation, MessageAction.CREATE_PRESENTATION);
			presentation.setUnitPrice(new BigDecimal("26.50"));
			return new BackendMessage[] { m.apply(item, MessageAction.CREATE_ITEM), created,
					m.apply(untyped, MessageAction.CREATE_PRESENTATION),
					m.apply(presentation, MessageAction.UPDATE_PRESENTATION), m.apply(price, MessageAction.CREATE_PRICE_PER_PLACE),
					m.apply(providerItem, MessageAction.CREATE_PROVIDER_ITEM), m.apply(cost, MessageAction.CREATE_ITEM),
					m.apply(placePresentation, MessageAction.UPDATE_PRESENTATION),
					m.apply(itemZone(zone, true, item.getUuid()), MessageAction.ITEM_ZONE), m.apply(assign, MessageAction.UPDATE_ITEM) };
		});

		assertThat(row("select description, category_uuid, unit_key, pos_item_numeric_min_stock min_stock from pos_item where uuid = ?",
				item.getUuid())).containsEntry("description", "Coffee").containsEntry("category_uuid", category)
						.containsEntry("unit_key", "H87").containsEntry("min_stock", new BigDecimal("1.01"));
		assertThat(row("select clave, presentation_type from pos_presentation where uuid = ?", untyped.getUuid()))
				.containsEntry("clave", "CF-2").containsEntry("presentation_type", null);
		assertThat(row("select clave, item_uuid, unit_price from pos_presentation where uuid = ?", presentation.getUuid()))
				.containsEntry("clave", "CF-1").containsEntry("item_uuid", item.getUuid())
				.containsEntry("unit_price", new BigDecimal("26.50"));
		assertThat(jdbc.queryForList("select comment_uuid_uuid, comment_str_comment from " + T + ".pos_comment"))
				.containsExactly(Map.of("comment_uuid_uuid", comment.getUuid(), "comment_str_comment", "Sin hielo"));
		// The price comes back with six decimals, so 27.5 is compared as 27.500000.
		assertThat(row("select price_per_place_numeric_price price, usr_place_uuid_place place, pos_presentation_uuid_presentation p "
				+ "from pos_price_per_place")).containsEntry("price", new BigDecimal("27.500000")).containsEntry("place", place)
				.containsEntry("p", presentation.getUuid());
		assertThat(row("select pos_item_uuid_item item, pos_third_partie_uuid_provider provider from pos_provider_item"))
				.containsEntry("item", item.getUuid()).containsEntry("provider", provider);
		// The LocalDateTime 2024-03-01 10:00 comes back from the database as a Timestamp.
		assertThat(row("select item_uuid, calculated_date from pos_average_cost")).containsEntry("item_uuid", item.getUuid())
				.containsEntry("calculated_date", Timestamp.valueOf("2024-03-01 10:00:00"));
		assertThat(row("select place_pres_place_uuid place, place_pres_pres_uuid p from tbl_place_presentation"))
				.containsEntry("place", place).containsEntry("p", presentation.getUuid());
		assertThat(row("select item_uuid, zone_uuid from tbl_item_zone")).containsEntry("item_uuid", item.getUuid())
				.containsEntry("zone_uuid", zone);
		// row uses queryForMap, so this also requires that exactly one relationship row exists.
		assertThat(row("select dtype, ar_abstract_entity_uuid_uuid entity from tbl_abstract_relationship"))
				.containsEntry("dtype", "ItemsCatalog").containsEntry("entity", item.getUuid());
	}

	/**
	 * Catalogue entities: measure unit, categories, modifier, expenses classification, tax payer
	 * code, payment method and its behavior, and print area and its config.
	 */
	@Test
	void catalogues() throws Exception {
		MeasureUnit unit = new MeasureUnit(UUID.randomUUID());
		unit.setCode("PZA");
		// The owner is the user that localInstall inserted, and it is checked as owner_uuid.
		unit.setOwner(new User(user));
		MeasureUnitCatalog unitCatalog = new MeasureUnitCatalog();
		unitCatalog.setUuid(UUID.randomUUID());
		unitCatalog.setEntityUuid(unit.getUuid());
		unitCatalog.setEnterprise(new Enterprise(enterprise));
		unit.setCatalog(Arrays.asList(unitCatalog));
		ItemCategory category = new ItemCategory(UUID.randomUUID());
		category.setName("Drinks");
		category.setDelete(false);
		ItemCategory child = new ItemCategory(UUID.randomUUID());
		child.setName("Hot");
		// The child refers to the parent object; the bag sends the parent first, and the child's
		// row is expected to point at it.
		child.setItemCategory(category);
		Modifier modifier = new Modifier(UUID.randomUUID());
		modifier.setCode("M1");
		ExpensesClassification expenses = new ExpensesClassification(UUID.randomUUID());
		expenses.setName("Rent");
		TaxPayerCode taxPayerCode = new TaxPayerCode(UUID.randomUUID());
		taxPayerCode.setCode("XAXX010101000");
		// The behavior goes in its own message with CREATE_PAYMENT_METHOD, ahead of the payment
		// method that refers to it.
		PaymentMethodBehavior behavior = new PaymentMethodBehavior();
		behavior.setUuid(UUID.randomUUID());
		behavior.setCode("CASH");
		PaymentMethod paymentMethod = new PaymentMethod(UUID.randomUUID());
		paymentMethod.setName("Cash");
		paymentMethod.setPaymentMethodBahavior(behavior);
		ImpresionArea area = new ImpresionArea(UUID.randomUUID());
		area.setName("Kitchen");
		ImpresionAreaConfig areaConfig = new ImpresionAreaConfig(UUID.randomUUID());
		// The area and its config are both sent with CREATE_ITEM; the config's row is expected to
		// point at the area.
		areaConfig.setArea(area);

		run(m -> new BackendMessage[] { m.apply(unit, MessageAction.CREATE_MEASURE_UNIT), m.apply(category, MessageAction.CREATE_CATEGORY),
				m.apply(child, MessageAction.CREATE_CATEGORY), m.apply(modifier, MessageAction.CREATE_MODIFIER),
				m.apply(expenses, MessageAction.CREATE_EXPENSES_CLASSIFICATION), m.apply(taxPayerCode, MessageAction.CREATE_TAX_PAYER_CODE),
				m.apply(behavior, MessageAction.CREATE_PAYMENT_METHOD), m.apply(paymentMethod, MessageAction.CREATE_PAYMENT_METHOD),
				m.apply(area, MessageAction.CREATE_ITEM), m.apply(areaConfig, MessageAction.CREATE_ITEM) });

		assertThat(row("select code, owner_uuid from pos_measure_unit")).containsEntry("code", "PZA").containsEntry("owner_uuid", user);
		// Only the measure unit carries a catalog here, so exactly one relationship row is
		// expected.
		assertThat(row("select dtype, ar_abstract_entity_uuid_uuid entity, ar_enterprise_uuid_uuid enterprise from "
				+ "tbl_abstract_relationship")).containsEntry("dtype", "MeasureUnitCatalog").containsEntry("entity", unit.getUuid())
				.containsEntry("enterprise", enterprise);
		assertThat(row("select item_category_uuid parent from pos_item_category where name = 'Hot'")).containsEntry("parent",
				category.getUuid());
		assertThat(jdbc.queryForObject("select modifiers_str_code from " + T + ".pos_modifiers", String.class)).isEqualTo("M1");
		assertThat(jdbc.queryForObject("select expenses_classification_str_name from " + T + ".pos_expenses_classification",
				String.class)).isEqualTo("Rent");
		assertThat(jdbc.queryForObject("select tax_payer_code_str_code from " + T + ".tbl_tax_payer_code", String.class))
				.isEqualTo("XAXX010101000");
		assertThat(row("select name, payment_method_behavior_uuid_behavior behavior from sat_payment_method"))
				.containsEntry("name", "Cash").containsEntry("behavior", behavior.getUuid());
		assertThat(row("select pos_imp_area_name from tblpos_impresion_area")).containsEntry("pos_imp_area_name", "Kitchen");
		assertThat(row("select pres_imp_area_area_uuid area from tbl_impresion_area_config")).containsEntry("area", area.getUuid());
	}

	/**
	 * Every Discount subclass is created through one shared set of fields. The discount also gets
	 * an applicability, a place, a parent link, an extra value and a discount item.
	 */
	@Test
	void discounts() throws Exception {
		UUID presentation = UUID.randomUUID();
		// The presentation row is inserted directly, because each discount only refers to it by
		// UUID.
		jdbc.update("insert into " + T + ".pos_presentation (uuid, quantity) values (?, 1)", presentation);
		Discount discount = discount(new Discount(), presentation);
		// A Monday window from 9:00 to 18:30; until_hour is expected back as a java.sql.Time.
		DiscountApplicability monday = new DiscountApplicability();
		monday.setUuid(UUID.randomUUID());
		monday.setDayOfWeek(DayOfWeek.MONDAY);
		monday.setFromHour(LocalTime.of(9, 0));
		monday.setUntilHour(LocalTime.of(18, 30));
		discount.addApplicability(monday);
		// The place added here is expected as a row of tbldscnt_place.
		discount.getPlace().add(new Place(place));
		PercentageDiscount percentage = discount(new PercentageDiscount(), presentation);
		percentage.setParentDiscount(discount);
		RequirementBenefithDiscount requirementBenefit = discount(new RequirementBenefithDiscount(), presentation);
		// 3 is expected in numeric_1 as 3.00.
		requirementBenefit.setMaxBenefithItems(new BigDecimal("3"));
		// The item belongs to the percentage discount, not the base one, and its amount 4.5 is
		// expected in col_double_1 as 4.50.
		DiscountItem discountItem = new DiscountItem(UUID.randomUUID());
		discountItem.setDiscount(percentage);
		discountItem.setPlace(new Place(place));
		discountItem.setAmount(new BigDecimal("4.5"));

		// Nine discounts of nine classes plus one discount item. The item is not a row of
		// dscnt_discount, so the query below expects exactly nine dtypes.
		run(m -> new BackendMessage[] { m.apply(discount, MessageAction.CREATE_DISCOUNT), m.apply(percentage, MessageAction.CREATE_DISCOUNT),
				m.apply(discount(new PercentageDiscountOperation(), presentation), MessageAction.CREATE_DISCOUNT),
				m.apply(discount(new CurrencyDiscount(), presentation), MessageAction.CREATE_DISCOUNT),
				m.apply(discount(new QuantityDiscount(), presentation), MessageAction.CREATE_DISCOUNT),
				m.apply(discount(new NTimesMDiscount(), presentation), MessageAction.CREATE_DISCOUNT),
				m.apply(discount(new RequirementDiscount(), presentation), MessageAction.CREATE_REQUIREMENT_DISCOUNT),
				m.apply(discount(new BenefitDiscount(), presentation), MessageAction.CREATE_BENEFIT_DISCOUNT),
				m.apply(requirementBenefit, MessageAction.UPDATE_REQUIREMENT_DISCOUNT), m.apply(discountItem, MessageAction.CREATE_DISCOUNT) });

		// The filter repeats the values set by the discount helper, so a row missing any of them
		// drops out of the list.
		assertThat(jdbc.queryForList("select dtype from " + T + ".dscnt_discount where presentation_uuid = ? and enterprise_uuid = ? "
				+ "and owner_uuid = ? and discount_value = 10 and date_created = '2024-01-02 03:04:05'", String.class, presentation,
				enterprise, user)).containsExactlyInAnyOrder("Discount", "PercentageDiscount", "PercentageDiscountOperation",
						"CurrencyDiscount", "QuantityDiscount", "NTimesMDiscount", "RequirementDiscount", "BenefitDiscount",
						"RequirementBenefithDiscount");
		assertThat(row("select parent_discount_uuid parent from dscnt_discount where uuid = ?", percentage.getUuid()))
				.containsEntry("parent", discount.getUuid());
		assertThat(row("select numeric_1 from dscnt_discount where uuid = ?", requirementBenefit.getUuid()))
				.containsEntry("numeric_1", new BigDecimal("3.00"));
		assertThat(row("select discount_uuid, day_of_week, until_hour from dscnt_discount_applicability"))
				.containsEntry("discount_uuid", discount.getUuid()).containsEntry("day_of_week", "MONDAY")
				.containsEntry("until_hour", java.sql.Time.valueOf("18:30:00"));
		assertThat(row("select discount_uuid, place_uuid from tbldscnt_place")).containsEntry("discount_uuid", discount.getUuid())
				.containsEntry("place_uuid", place);
		assertThat(row("select discount_uuid, place_uuid, col_double_1 amount from dscnt_discount_item"))
				.containsEntry("discount_uuid", percentage.getUuid()).containsEntry("place_uuid", place)
				.containsEntry("amount", new BigDecimal("4.50"));
	}

	/**
	 * Client, provider, commission agent and base third party, with a catalog entry, a direction
	 * and contacts.
	 */
	@Test
	void thirdParties() throws Exception {
		Client client = thirdParty(new Client());
		ClientsCatalog clientsCatalog = new ClientsCatalog();
		clientsCatalog.setUuid(UUID.randomUUID());
		clientsCatalog.setEntityUuid(client.getUuid());
		clientsCatalog.setEnterprise(new Enterprise(enterprise));
		client.setCatalog(Arrays.asList(clientsCatalog));
		Direction direction = new Direction();
		direction.setUuid(UUID.randomUUID());
		direction.setStreet("Main");
		client.addDirection(direction);
		Contact contact = new Contact();
		contact.setUuid(UUID.randomUUID());
		contact.setType(ContactType.EMAIL);
		contact.setValue("a@b.c");
		client.addContact(contact);
		ComissionAgent agent = thirdParty(new ComissionAgent());
		agent.setComissionPercentage(new BigDecimal("0.15"));
		Provider provider = thirdParty(new Provider());
		// invoiceUse is cleared, yet the query below expects invoice_use 'NORMAL' on every row,
		// this one included.
		provider.setInvoiceUse(null);
		// This contact has no type, and its stored type is expected to be null.
		Contact untypedContact = new Contact();
		untypedContact.setUuid(UUID.randomUUID());
		untypedContact.setValue("555");
		provider.addContact(untypedContact);
		// The base class is sent with CREATE_CLIENT, and its row is still expected with dtype
		// ThirdPartie.
		ThirdPartie thirdPartie = thirdParty(new ThirdPartie());

		run(m -> new BackendMessage[] { m.apply(client, MessageAction.CREATE_CLIENT), m.apply(provider, MessageAction.CREATE_PROVIDER),
				m.apply(agent, MessageAction.CREATE_COMMISSION_AGENT), m.apply(thirdPartie, MessageAction.CREATE_CLIENT) });

		// Each name was set to its class's simple name, so name = dtype matches only rows stored
		// with their own class. 0.15 comes back as 0.150000.
		assertThat(jdbc.queryForList("select dtype, uuid, comission_percentage from " + T + ".pos_third_partie where name = dtype "
				+ "and enterprise_uuid = ? and owner_uuid = ? and invoice_use = 'NORMAL'", enterprise, user)).containsExactlyInAnyOrder(
						thirdPartyRow("Client", client.getUuid(), null), thirdPartyRow("Provider", provider.getUuid(), null),
						thirdPartyRow("ComissionAgent", agent.getUuid(), new BigDecimal("0.150000")),
						thirdPartyRow("ThirdPartie", thirdPartie.getUuid(), null));
		assertThat(row("select street, third_partie_uuid owner from pos_direction")).containsEntry("street", "Main")
				.containsEntry("owner", client.getUuid());
		assertThat(jdbc.queryForList("select value, type, third_partie_uuid owner from " + T + ".pos_contact"))
				.containsExactlyInAnyOrder(contactRow("a@b.c", "EMAIL", client.getUuid()), contactRow("555", null, provider.getUuid()));
		assertThat(row("select dtype, ar_abstract_entity_uuid_uuid entity from tbl_abstract_relationship"))
				.containsEntry("dtype", "ClientsCatalog").containsEntry("entity", client.getUuid());
	}

	/**
	 * Rows are inserted directly as not deleted, then marked deleted by messages. Discount items
	 * have two lists, children and parents, and one unlisted item is left alone.
	 */
	@Test
	void deletes() throws Exception {
		UUID discount = UUID.randomUUID(), client = UUID.randomUUID(), item = UUID.randomUUID(), category = UUID.randomUUID(),
				child = UUID.randomUUID(), parent = UUID.randomUUID(), kept = UUID.randomUUID();
		jdbc.update("insert into " + T + ".dscnt_discount (dtype, uuid, delete) values ('PercentageDiscount', ?, false)", discount);
		jdbc.update("insert into " + T + ".pos_third_partie (dtype, uuid, delete) values ('Client', ?, false)", client);
		jdbc.update("insert into " + T + ".pos_item (uuid, delete) values (?, false)", item);
		jdbc.update("insert into " + T + ".pos_item_category (uuid, item_category_is_delete) values (?, false)", category);
		// Three discount items; kept is in neither list and must stay not deleted.
		jdbc.update("insert into " + T + ".dscnt_discount_item (dtype, uuid, deleted) values ('DiscountItem', ?, false), "
				+ "('DiscountItem', ?, false), ('DiscountItem', ?, false)", child, parent, kept);
		DeleteDiscounItemDTO discountItems = new DeleteDiscounItemDTO();
		discountItems.setChildsUUID(Arrays.asList(child));
		discountItems.setPatertsUUID(Arrays.asList(parent));

		// Each DeleteDTO gives the row's UUID as a string, a true flag and the entity class.
		run(m -> new BackendMessage[] {
				m.apply(new DeleteDTO(discount.toString(), true, PercentageDiscount.class), MessageAction.DELETE_DISCOUNT),
				m.apply(new DeleteDTO(client.toString(), true, Client.class), MessageAction.DELETE_ACTION),
				m.apply(new DeleteDTO(item.toString(), true, Item.class), MessageAction.DELETE_ITEM),
				m.apply(new DeleteDTO(category.toString(), true, ItemCategory.class), MessageAction.DELETE_CATEGORY),
				m.apply(discountItems, MessageAction.DELETE_DISCOUNT) });

		// Four rows, one per table, all expected true, so the order of the union does not matter.
		assertThat(jdbc.queryForList("select delete from " + T + ".dscnt_discount union all select delete from " + T
				+ ".pos_third_partie union all select delete from " + T + ".pos_item union all select item_category_is_delete from "
				+ T + ".pos_item_category", Boolean.class)).containsExactly(true, true, true, true);
		// Only the two listed items are expected deleted, which leaves kept out.
		assertThat(jdbc.queryForList("select uuid from " + T + ".dscnt_discount_item where deleted", UUID.class))
				.containsExactlyInAnyOrder(child, parent);
	}

	/** A stored kit is replaced by the one a later message carries, and a zone is taken off an item. */
	@Test
	void updatesReplaceAKitAndUnassignAZone() throws Exception {
		UUID component = UUID.randomUUID(), kit = UUID.randomUUID(), item = UUID.randomUUID(), zone = UUID.randomUUID();
		// The kit presentation holds one component at quantity 1 before the message arrives.
		jdbc.update("insert into " + T + ".pos_presentation (uuid, quantity) values (?, 1), (?, 1)", component, kit);
		jdbc.update("insert into " + T + ".pos_kit (uuid, quantity, kit_uuid, presentation_uuid) values (?, 1, ?, ?)",
				UUID.randomUUID(), kit, component);
		jdbc.update("insert into " + T + ".pos_item (uuid) values (?)", item);
		jdbc.update("insert into " + T + ".usr_zone (uuid) values (?)", zone);
		// The item starts out assigned to the zone and salable.
		jdbc.update("insert into " + T + ".tbl_item_zone (item_uuid, zone_uuid, item_zone_is_salable) values (?, ?, true)", item, zone);
		// Same UUID as the stored kit, with one new part at quantity 5. After the CREATE_KIT
		// message, only this part should remain.
		Presentation kitPresentation = new Presentation(kit);
		kitPresentation.setQuantity(BigDecimal.ONE);
		kitPresentation.setPresentationType(PresentationType.KIT);
		Kit part = new Kit(UUID.randomUUID());
		part.setPresentation(new Presentation(component));
		part.setQuantity(new BigDecimal("5"));
		kitPresentation.addItemKit(part);

		run(m -> new BackendMessage[] { m.apply(kitPresentation, MessageAction.CREATE_KIT),
				m.apply(itemZone(zone, false, item), MessageAction.ITEM_ZONE) });

		// Only the new part's UUID is expected, with 5 read back as 5.00, so the old part row must
		// be gone.
		assertThat(jdbc.queryForList("select uuid, quantity, presentation_uuid from " + T + ".pos_kit where kit_uuid = ?", kit))
				.containsExactly(Map.of("uuid", part.getUuid(), "quantity", new BigDecimal("5.00"), "presentation_uuid", component));
		// assign=false is expected to delete the item-zone row.
		assertThat(jdbc.queryForObject("select count(*) from " + T + ".tbl_item_zone", Integer.class)).isZero();
	}

	/**
	 * Fills the fields the dscnt_discount query filters on: the presentation, this test's
	 * enterprise and user, value 10, and the fixed creation date.
	 */
	private <D extends Discount> D discount(D discount, UUID presentation) {
		discount.setUuid(UUID.randomUUID());
		discount.setPresentation(new Presentation(presentation));
		discount.setEnterprise(new Enterprise(enterprise));
		discount.setOwner(new User(user));
		discount.setDiscountValue(BigDecimal.TEN);
		discount.setDiscountType(DiscountType.PERCENTAGE);
		discount.setApplyTo(DiscountApplyTo.ITEM);
		discount.setDateCreated(LocalDateTime.of(2024, 1, 2, 3, 4, 5));
		return discount;
	}

	/**
	 * The name is the class's simple name, for example "Client", which the third-party query
	 * matches against dtype.
	 */
	private <P extends ThirdPartie> P thirdParty(P thirdParty) {
		thirdParty.setUuid(UUID.randomUUID());
		thirdParty.setName(thirdParty.getClass().getSimpleName());
		thirdParty.setEnterprise(new Enterprise(enterprise));
		thirdParty.setOwner(new User(user));
		return thirdParty;
	}

	/**
	 * Expected pos_contact row; the type may be null, so it goes through columns.
	 */
	private static Map<String, Object> contactRow(String value, String type, UUID owner) {
		return columns("value", value, "type", type, "owner", owner);
	}

	/**
	 * Expected pos_third_partie row; the percentage is null for every class except ComissionAgent.
	 */
	private static Map<String, Object> thirdPartyRow(String dtype, UUID uuid, BigDecimal percentage) {
		return columns("dtype", dtype, "uuid", uuid, "comission_percentage", percentage);
	}

	/** A row of named columns; unlike Map.of, it takes null values. */
	private static Map<String, Object> columns(Object... namesAndValues) {
		Map<String, Object> row = new java.util.HashMap<>();
		// Even positions are column names and odd ones their values; an odd count of arguments
		// makes i + 1 run past the end and throws.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			row.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return row;
	}

	/**
	 * One zone message for one salable item; assign true adds the item to the zone and false takes
	 * it off.
	 */
	private static ItemZoneDTO itemZone(UUID zone, boolean assign, UUID item) {
		ItemZoneDTO itemZone = new ItemZoneDTO();
		itemZone.setZone(zone.toString());
		itemZone.setAssign(assign);
		ItemSalableDTO salable = new ItemSalableDTO();
		salable.setItem(item.toString());
		salable.setIsSalable(true);
		itemZone.setItems(Arrays.asList(salable));
		return itemZone;
	}

	/**
	 * Starts the LOCAL install, puts the messages the function builds on the queue as one bag, waits
	 * until the job has handled each of them, and checks that it stored every one as PROCESED.
	 */
	private void run(Function<BiFunction<Object, MessageAction, BackendMessage>, BackendMessage[]> bag) throws Exception {
		// Counts every row that has left CREATED, which may include the bag's own row; that is why
		// the wait uses >= rather than ==.
		String handled = "select count(*) from " + T + ".msg_messages where status <> 'CREATED'";
		try (ConfigurableApplicationContext context = DaemonTestSupport.start("it10", "io.tellevan.pos.enterpriseuuid=" + enterprise,
				"io.tellevan.pos.placeuuid=" + place)) {
			// The serializers come from the running context, so the messages can only be built
			// after the daemon has started.
			BackendMessage[] messages = bag.apply((object, action) -> DaemonTestSupport.message(context, object, action));
			// The whole array goes to the queue as a single SQS message.
			DaemonTestSupport.sendBag(queue, messages);
			// waitFor gives up after 30 s. The assertions that follow then report what was not
			// handled.
			DaemonTestSupport.waitFor(() -> jdbc.queryForObject(handled, Integer.class) >= messages.length);
			List<Map<String, Object>> rows = jdbc.queryForList("select status, message_description from " + T
					+ ".msg_messages where message_action <> 'MESSAGE_BAG'");
			// Leaving out the MESSAGE_BAG row, exactly one PROCESED row per message sent is
			// expected.
			assertThat(rows).hasSize(messages.length).allSatisfy(row -> assertThat(row).containsEntry("status", "PROCESED"));
		}
	}

	private Map<String, Object> row(String sql, Object... args) {
		// Only the first " from " is qualified with the tenant schema. queryForMap throws unless
		// exactly one row comes back, so each use also asserts the row count is one.
		return jdbc.queryForMap(sql.replaceFirst(" from ", " from " + T + "."), args);
	}
}
