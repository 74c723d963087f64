// A plain stand-in for the Shopify Mobile Buy SDK's Storefront schema classes (com.shopify.buy3),
// which are not served. It is not the real SDK: it holds only the types and members this project's
// code calls, written from those calls. Query classes write GraphQL text through the served
// com.shopify.graphql.support.Query; response classes read the JSON answer. Members keep the short
// letters the code calls them by; each letter stands for the schema field named in its body.
package com.shopify.buy3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.shopify.graphql.support.Arguments;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;
import com.shopify.graphql.support.Query;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Storefront {
    public interface Def<T> { void define(T t); }

    public static MutationQuery a(List<? extends Directive> directives, Def<MutationQuery> def) {
        return operation("mutation", directives, MutationQuery::new, def);
    }
    public static QueryRootQuery b(List<? extends Directive> directives, Def<QueryRootQuery> def) {
        return operation("query", directives, QueryRootQuery::new, def);
    }
    public static QueryRootQuery c(Def<QueryRootQuery> def) { return b(Collections.emptyList(), def); }

    static <Q extends Sel<Q>> Q operation(String kind, List<? extends Directive> directives, Function<StringBuilder, Q> mk, Def<Q> def) {
        StringBuilder sb = new StringBuilder(kind);
        for (Directive d : directives) sb.append(' ').append(d);
        sb.append('{');
        Q q = mk.apply(sb);
        def.define(q);
        sb.append('}');
        return q;
    }

    /** Writes a GraphQL literal: strings and ids quoted, lists, input objects, enums by name. */
    static void literal(StringBuilder q, Object v) {
        if (v == null) q.append("null");
        else if (v instanceof String || v instanceof ID) Query.appendQuotedString(q, v.toString());
        else if (v instanceof List) {
            q.append('[');
            String sep = "";
            for (Object o : (List<?>) v) { q.append(sep); literal(q, o); sep = ","; }
            q.append(']');
        } else if (v instanceof InputObject) {
            q.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : ((InputObject<?>) v).fields.entrySet()) {
                q.append(sep).append(e.getKey()).append(':');
                literal(q, e.getValue());
                sep = ",";
            }
            q.append('}');
        } else q.append(v);
    }

    static String args(Object... nameValue) {
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < nameValue.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(nameValue[i]).append(':');
            literal(b, nameValue[i + 1]);
        }
        return b.append(')').toString();
    }

    static <E extends Enum<E>> E parse(Class<E> type, String v) {
        if (v == null) return null;
        try { return Enum.valueOf(type, v); } catch (IllegalArgumentException e) { return Enum.valueOf(type, "UNKNOWN_VALUE"); }
    }

    // ---------------------------------------------------------------- directives, enums, inputs

    public static abstract class Directive {}

    /** @inContext(country:, language:); a field left null is not sent. */
    public static class InContextDirective extends Directive {
        public CountryCode b;
        public LanguageCode c;
        @Override public String toString() {
            if (b == null && c == null) return "@inContext";
            if (b == null) return "@inContext" + args("language", c);
            if (c == null) return "@inContext" + args("country", b);
            return "@inContext" + args("country", b, "language", c);
        }
    }

    public enum CountryCode { AD, AE, AF, AG, AI, AL, AM, AO, AQ, AR, AS, AT, AU, AW, AX, AZ, BA, BB, BD, BE, BF, BG, BH, BI, BJ, BL, BM, BN, BO, BQ, BR, BS, BT, BV, BW, BY, BZ, CA, CC, CD, CF, CG, CH, CI, CK, CL, CM, CN, CO, CR, CU, CV, CW, CX, CY, CZ, DE, DJ, DK, DM, DO, DZ, EC, EE, EG, EH, ER, ES, ET, FI, FJ, FK, FM, FO, FR, GA, GB, GD, GE, GF, GG, GH, GI, GL, GM, GN, GP, GQ, GR, GS, GT, GU, GW, GY, HK, HM, HN, HR, HT, HU, ID, IE, IL, IM, IN, IO, IQ, IR, IS, IT, JE, JM, JO, JP, KE, KG, KH, KI, KM, KN, KP, KR, KW, KY, KZ, LA, LB, LC, LI, LK, LR, LS, LT, LU, LV, LY, MA, MC, MD, ME, MF, MG, MH, MK, ML, MM, MN, MO, MP, MQ, MR, MS, MT, MU, MV, MW, MX, MY, MZ, NA, NC, NE, NF, NG, NI, NL, NO, NP, NR, NU, NZ, OM, PA, PE, PF, PG, PH, PK, PL, PM, PN, PR, PS, PT, PW, PY, QA, RE, RO, RS, RU, RW, SA, SB, SC, SD, SE, SG, SH, SI, SJ, SK, SL, SM, SN, SO, SR, SS, ST, SV, SX, SY, SZ, TC, TD, TF, TG, TH, TJ, TK, TL, TM, TN, TO, TR, TT, TV, TW, TZ, UA, UG, UM, US, UY, UZ, VA, VC, VE, VG, VI, VN, VU, WF, WS, YE, YT, ZA, ZM, ZW, UNKNOWN_VALUE;
        public static CountryCode d(String v) { return parse(CountryCode.class, v); } }
    public enum LanguageCode { AA, AB, AE, AF, AK, AM, AN, AR, AS, AV, AY, AZ, BA, BE, BG, BH, BI, BM, BN, BO, BR, BS, CA, CE, CH, CO, CR, CS, CU, CV, CY, DA, DE, DV, DZ, EE, EL, EN, EO, ES, ET, EU, FA, FF, FI, FJ, FO, FR, FY, GA, GD, GL, GN, GU, GV, HA, HE, HI, HO, HR, HT, HU, HY, HZ, IA, ID, IE, IG, II, IK, IN, IO, IS, IT, IU, IW, JA, JI, JV, KA, KG, KI, KJ, KK, KL, KM, KN, KO, KR, KS, KU, KV, KW, KY, LA, LB, LG, LI, LN, LO, LT, LU, LV, MG, MH, MI, MK, ML, MN, MO, MR, MS, MT, MY, NA, NB, ND, NE, NG, NL, NN, NO, NR, NV, NY, OC, OJ, OM, OR, OS, PA, PI, PL, PS, PT, QU, RM, RN, RO, RU, RW, SA, SC, SD, SE, SG, SI, SK, SL, SM, SN, SO, SQ, SR, SS, ST, SU, SV, SW, TA, TE, TG, TH, TI, TK, TL, TN, TO, TR, TS, TT, TW, TY, UG, UK, UR, UZ, VE, VI, VO, WA, WO, XH, YI, YO, ZA, ZH, ZU, PT_BR, PT_PT, ZH_CN, ZH_TW, UNKNOWN_VALUE;
        public static LanguageCode d(String v) { return parse(LanguageCode.class, v); } }
    public enum CurrencyCode { ADP, AED, AFA, AFN, ALL, AMD, ANG, AOA, ARS, ATS, AUD, AWG, AYM, AZM, AZN, BAM, BBD, BDT, BEF, BGL, BGN, BHD, BIF, BMD, BND, BOB, BOV, BRL, BSD, BTN, BWP, BYB, BYN, BYR, BZD, CAD, CDF, CHE, CHF, CHW, CLF, CLP, CNY, COP, COU, CRC, CSD, CUC, CUP, CVE, CYP, CZK, DEM, DJF, DKK, DOP, DZD, EEK, EGP, ERN, ESP, ETB, EUR, FIM, FJD, FKP, FRF, GBP, GEL, GHC, GHS, GIP, GMD, GNF, GRD, GTQ, GWP, GYD, HKD, HNL, HRK, HTG, HUF, IDR, IEP, ILS, INR, IQD, IRR, ISK, ITL, JMD, JOD, JPY, KES, KGS, KHR, KMF, KPW, KRW, KWD, KYD, KZT, LAK, LBP, LKR, LRD, LSL, LTL, LUF, LVL, LYD, MAD, MDL, MGA, MGF, MKD, MMK, MNT, MOP, MRO, MRU, MTL, MUR, MVR, MWK, MXN, MXV, MYR, MZM, MZN, NAD, NGN, NIO, NLG, NOK, NPR, NZD, OMR, PAB, PEN, PGK, PHP, PKR, PLN, PTE, PYG, QAR, ROL, RON, RSD, RUB, RUR, RWF, SAR, SBD, SCR, SDD, SDG, SEK, SGD, SHP, SIT, SKK, SLE, SLL, SOS, SRD, SRG, SSP, STD, STN, SVC, SYP, SZL, THB, TJS, TMM, TMT, TND, TOP, TPE, TRL, TRY, TTD, TWD, TZS, UAH, UGX, USD, USN, USS, UYI, UYU, UZS, VEB, VED, VEF, VES, VND, VUV, WST, XAF, XAG, XAU, XBA, XBB, XBC, XBD, XCD, XCG, XDR, XFO, XFU, XOF, XPD, XPF, XPT, XSU, XTS, XUA, XXX, YER, YUM, ZAR, ZMK, ZMW, ZWD, ZWG, ZWL, ZWN, ZWR, UNKNOWN_VALUE }
    public enum OrderSortKeys { ID, PROCESSED_AT, RELEVANCE, TOTAL_PRICE, UNKNOWN_VALUE }
    public enum ProductRecommendationIntent { COMPLEMENTARY, RELATED, UNKNOWN_VALUE }
    public enum ProductSortKeys { BEST_SELLING, CREATED_AT, ID, PRICE, PRODUCT_TYPE, RELEVANCE, TITLE, UPDATED_AT, VENDOR, UNKNOWN_VALUE }
    /**
     * This enum has no UNKNOWN_VALUE in this stub. The SDK's generated enum has one and maps an
     * unrecognised name to it rather than to null.
     */
    public enum ProductCollectionSortKeys { BEST_SELLING, COLLECTION_DEFAULT, CREATED, ID, MANUAL, PRICE, RELEVANCE, TITLE;
        /** Null for a null or unknown key. */
        public static ProductCollectionSortKeys d(String v) {
            for (ProductCollectionSortKeys k : values()) if (k.name().equals(v)) return k;
            return null;
        } }
    public enum FilterType { BOOLEAN, LIST, PRICE_RANGE, UNKNOWN_VALUE }
    public enum WeightUnit { GRAMS, KILOGRAMS, OUNCES, POUNDS, UNKNOWN_VALUE }
    public enum MediaContentType { EXTERNAL_VIDEO, IMAGE, MODEL_3D, VIDEO, UNKNOWN_VALUE }
    public enum OrderFulfillmentStatus { FULFILLED, IN_PROGRESS, ON_HOLD, OPEN, PARTIALLY_FULFILLED, PENDING_FULFILLMENT, RESTOCKED, SCHEDULED, UNFULFILLED, UNKNOWN_VALUE }
    public enum CartErrorCode { INVALID, INVALID_MERCHANDISE_LINE, INVALID_QUANTITY, LESS_THAN, MISSING_DISCOUNT_CODE, MISSING_NOTE, UNKNOWN_VALUE }
    public enum CustomerErrorCode { ALREADY_ENABLED, BAD_DOMAIN, BLANK, CONTAINS_HTML_TAGS, CONTAINS_URL, CUSTOMER_DISABLED, INVALID, INVALID_MULTIPASS_REQUEST, NOT_FOUND, PASSWORD_STARTS_OR_ENDS_WITH_WHITESPACE, TAKEN, TOKEN_INVALID, TOO_LONG, TOO_SHORT, UNIDENTIFIED_CUSTOMER, UNKNOWN_VALUE }

    /** An input object: the fields set so far, in order; a field set to null is sent as null. */
    public static abstract class InputObject<T extends InputObject<T>> {
        final Map<String, Object> fields = new LinkedHashMap<>();
        @SuppressWarnings("unchecked") T set(String name, Object value) { fields.put(name, value); return (T) this; }
    }

    public static class MailingAddressInput extends InputObject<MailingAddressInput> {
        public MailingAddressInput b(String v) { return set("city", v); }
        public MailingAddressInput c(String v) { return set("country", v); }
        public MailingAddressInput d(String v) { return set("zip", v); }
        public MailingAddressInput e(String v) { return set("province", v); }
        public MailingAddressInput f(String v) { return set("address1", v); }
        public MailingAddressInput g(String v) { return set("firstName", v); }
        public MailingAddressInput h(String v) { return set("lastName", v); }
        public MailingAddressInput i(String v) { return set("company", v); }
        public MailingAddressInput j(String v) { return set("address2", v); }
        public MailingAddressInput k(String v) { return set("phone", v); }
    }

    public static class ProductFilter extends InputObject<ProductFilter> {
        public ProductFilter b(Boolean v) { return set("available", v); }
        public ProductFilter c(PriceRangeFilter v) { return set("price", v); }
        public ProductFilter d(MetafieldFilter v) { return set("productMetafield", v); }
        public ProductFilter e(String v) { return set("productType", v); }
        public ProductFilter f(String v) { return set("productVendor", v); }
        public ProductFilter g(String v) { return set("tag", v); }
        public ProductFilter h(MetafieldFilter v) { return set("variantMetafield", v); }
        public ProductFilter i(VariantOptionFilter v) { return set("variantOption", v); }
    }

    public static class PriceRangeFilter extends InputObject<PriceRangeFilter> {
        public PriceRangeFilter b(Double v) { return set("max", v); }
        public PriceRangeFilter c(Double v) { return set("min", v); }
    }

    public static class VariantOptionFilter extends InputObject<VariantOptionFilter> {
        public VariantOptionFilter(String name, String value) { set("name", name); set("value", value); }
    }

    public static class MetafieldFilter extends InputObject<MetafieldFilter> {
        public MetafieldFilter(String namespace, String key, String value) { set("namespace", namespace); set("key", key); set("value", value); }
    }

    public static class HasMetafieldsIdentifier extends InputObject<HasMetafieldsIdentifier> {
        public HasMetafieldsIdentifier(String namespace, String key) { set("namespace", namespace); set("key", key); }
    }

    public static class CustomerCreateInput extends InputObject<CustomerCreateInput> {
        public CustomerCreateInput(String email, String password) { set("email", email); set("password", password); }
        public CustomerCreateInput b(Boolean v) { return set("acceptsMarketing", v); }
        public CustomerCreateInput c(String v) { return set("firstName", v); }
        public CustomerCreateInput d(String v) { return set("lastName", v); }
    }

    public static class CustomerUpdateInput extends InputObject<CustomerUpdateInput> {
        public CustomerUpdateInput b(Boolean v) { return set("acceptsMarketing", v); }
        public CustomerUpdateInput c(String v) { return set("firstName", v); }
        public CustomerUpdateInput d(String v) { return set("lastName", v); }
        public CustomerUpdateInput e(String v) { return set("phone", v); }
    }

    public static class CustomerAccessTokenCreateInput extends InputObject<CustomerAccessTokenCreateInput> {
        public CustomerAccessTokenCreateInput(String email, String password) { set("email", email); set("password", password); }
    }

    public static class CartInput extends InputObject<CartInput> {
        public CartInput b(List<AttributeInput> v) { return set("attributes", v); }
        public CartInput c(CartBuyerIdentityInput v) { return set("buyerIdentity", v); }
        /**
         * Only the Input's value is kept, so in this stub an undefined Input is written as
         * lines:null. The SDK leaves an undefined input field out of the query.
         */
        public CartInput d(Input<List<CartLineInput>> v) { return set("lines", v.getValue()); }
        public CartInput e(String v) { return set("note", v); }
    }

    public static class CartLineInput extends InputObject<CartLineInput> {
        public CartLineInput(ID merchandiseId) { set("merchandiseId", merchandiseId); }
        public CartLineInput b(Integer v) { return set("quantity", v); }
        public CartLineInput c(ID v) { return set("sellingPlanId", v); }
    }

    public static class CartBuyerIdentityInput extends InputObject<CartBuyerIdentityInput> {
        public CartBuyerIdentityInput b(String v) { return set("customerAccessToken", v); }
        public CartBuyerIdentityInput c(List<DeliveryAddressInput> v) { return set("deliveryAddressPreferences", v); }
        public CartBuyerIdentityInput d(String v) { return set("email", v); }
    }

    public static class DeliveryAddressInput extends InputObject<DeliveryAddressInput> {
        public DeliveryAddressInput b(ID v) { return set("customerAddressId", v); }
    }

    public static class AttributeInput extends InputObject<AttributeInput> {
        public AttributeInput(String key, String value) { set("key", key); set("value", value); }
    }

    // ---------------------------------------------------------------- query side

    /** A selection set being written into the shared query text. */
    public static abstract class Sel<T extends Sel<T>> extends Query<T> {
        Sel(StringBuilder b) { super(b); }
        @SuppressWarnings("unchecked") T self() { return (T) this; }
        T leaf(String field) { startField(field); return self(); }
        <Q> T sub(String field, String args, Function<StringBuilder, Q> mk, Def<Q> def) {
            startField(field);
            _queryBuilder.append(args).append('{');
            def.define(mk.apply(_queryBuilder));
            _queryBuilder.append('}');
            return self();
        }
        <A extends Args<A>, Q> T sub(String field, Function<StringBuilder, A> mkArgs, Def<A> argsDef, Function<StringBuilder, Q> mk, Def<Q> def) {
            startField(field);
            A a = mkArgs.apply(_queryBuilder);
            argsDef.define(a);
            Arguments.end(a);
            _queryBuilder.append('{');
            def.define(mk.apply(_queryBuilder));
            _queryBuilder.append('}');
            return self();
        }
        <Q> T on(String type, Function<StringBuilder, Q> mk, Def<Q> def) {
            startInlineFragment(type);
            def.define(mk.apply(_queryBuilder));
            _queryBuilder.append('}');
            return self();
        }
        @Override public String toString() { return _queryBuilder.toString(); }
    }

    /** Field arguments; a null value leaves the argument out. */
    public static abstract class Args<T extends Args<T>> extends Arguments {
        final StringBuilder q;
        Args(StringBuilder b) { super(b, true); q = b; }
        @SuppressWarnings("unchecked") T arg(String name, Object v) {
            if (v != null) { startArgument(name); literal(q, v); }
            return (T) this;
        }
    }
    public static class FirstArguments extends Args<FirstArguments> {
        FirstArguments(StringBuilder b) { super(b); }
        public FirstArguments c(Integer v) { return arg("first", v); }
    }
    public static class HandleArguments extends Args<HandleArguments> {
        HandleArguments(StringBuilder b) { super(b); }
        public HandleArguments c(String v) { return arg("handle", v); }
    }
    public static class ProductArguments extends Args<ProductArguments> {
        ProductArguments(StringBuilder b) { super(b); }
        public ProductArguments c(String v) { return arg("handle", v); }
        public ProductArguments d(ID v) { return arg("id", v); }
    }
    public static class CollectionsArguments extends Args<CollectionsArguments> {
        CollectionsArguments(StringBuilder b) { super(b); }
        public CollectionsArguments c(Integer v) { return arg("first", v); }
        public CollectionsArguments d(String v) { return arg("query", v); }
    }
    public static class ProductRecommendationsArguments extends Args<ProductRecommendationsArguments> {
        ProductRecommendationsArguments(StringBuilder b) { super(b); }
        public ProductRecommendationsArguments c(ProductRecommendationIntent v) { return arg("intent", v); }
        public ProductRecommendationsArguments d(ID v) { return arg("productId", v); }
    }
    public static class ProductsArguments extends Args<ProductsArguments> {
        ProductsArguments(StringBuilder b) { super(b); }
        public ProductsArguments c(String v) { return arg("after", v); }
        public ProductsArguments d(Integer v) { return arg("first", v); }
        public ProductsArguments e(String v) { return arg("query", v); }
        public ProductsArguments f(ProductSortKeys v) { return arg("sortKey", v); }
    }
    public static class CollectionProductsArguments extends Args<CollectionProductsArguments> {
        CollectionProductsArguments(StringBuilder b) { super(b); }
        public CollectionProductsArguments c(String v) { return arg("after", v); }
        public CollectionProductsArguments d(List<ProductFilter> v) { return arg("filters", v); }
        public CollectionProductsArguments e(Integer v) { return arg("first", v); }
        public CollectionProductsArguments f(Boolean v) { return arg("reverse", v); }
        public CollectionProductsArguments g(ProductCollectionSortKeys v) { return arg("sortKey", v); }
    }
    public static class OrdersArguments extends Args<OrdersArguments> {
        OrdersArguments(StringBuilder b) { super(b); }
        public OrdersArguments c(Integer v) { return arg("first", v); }
        public OrdersArguments d(Boolean v) { return arg("reverse", v); }
        public OrdersArguments e(OrderSortKeys v) { return arg("sortKey", v); }
    }

    /** A connection read through edges { node { … } }. */
    public static class EdgesQuery<Q> extends Sel<EdgesQuery<Q>> {
        final Function<StringBuilder, Q> mk;
        EdgesQuery(StringBuilder b, Function<StringBuilder, Q> mk) { super(b); this.mk = mk; }
        public EdgesQuery<Q> e(Def<NodeEdgeQuery<Q>> def) { return sub("edges", "", b -> new NodeEdgeQuery<>(b, mk), def); }
    }
    public static class NodeEdgeQuery<Q> extends Sel<NodeEdgeQuery<Q>> {
        final Function<StringBuilder, Q> mk;
        NodeEdgeQuery(StringBuilder b, Function<StringBuilder, Q> mk) { super(b); this.mk = mk; }
        public NodeEdgeQuery<Q> e(Def<Q> def) { return sub("node", "", mk, def); }
    }
    static <Q> Function<StringBuilder, EdgesQuery<Q>> edges(Function<StringBuilder, Q> mk) { return b -> new EdgesQuery<>(b, mk); }

    public static class QueryRootQuery extends Sel<QueryRootQuery> {
        QueryRootQuery(StringBuilder b) { super(b); }
        public QueryRootQuery r(Def<HandleArguments> a, Def<CollectionQuery> def) { return sub("collection", HandleArguments::new, a, CollectionQuery::new, def); }
        public QueryRootQuery s(Def<CollectionsArguments> a, Def<CollectionConnectionQuery> def) { return sub("collections", CollectionsArguments::new, a, CollectionConnectionQuery::new, def); }
        public QueryRootQuery t(String customerAccessToken, Def<CustomerQuery> def) { return sub("customer", args("customerAccessToken", customerAccessToken), CustomerQuery::new, def); }
        public QueryRootQuery u(Def<LocalizationQuery> def) { return sub("localization", "", LocalizationQuery::new, def); }
        public QueryRootQuery v(ID id, Def<NodeQuery> def) { return sub("node", args("id", id), NodeQuery::new, def); }
        public QueryRootQuery w(List<ID> ids, Def<NodeQuery> def) { return sub("nodes", args("ids", ids), NodeQuery::new, def); }
        public QueryRootQuery x(Def<HandleArguments> a, Def<PageQuery> def) { return sub("page", HandleArguments::new, a, PageQuery::new, def); }
        public QueryRootQuery y(Def<ProductArguments> a, Def<ProductQuery> def) { return sub("product", ProductArguments::new, a, ProductQuery::new, def); }
        public QueryRootQuery z(Def<ProductRecommendationsArguments> a, Def<ProductQuery> def) { return sub("productRecommendations", ProductRecommendationsArguments::new, a, ProductQuery::new, def); }
        public QueryRootQuery A(Def<ProductsArguments> a, Def<ProductConnectionQuery> def) { return sub("products", ProductsArguments::new, a, ProductConnectionQuery::new, def); }
        public QueryRootQuery B(Def<ShopQuery> def) { return sub("shop", "", ShopQuery::new, def); }
        public QueryRootQuery customer(String customerAccessToken, Def<CustomerQuery> def) { return t(customerAccessToken, def); }
        public QueryRootQuery node(ID id, Def<NodeQuery> def) { return v(id, def); }
    }

    public static class NodeQuery extends Sel<NodeQuery> {
        NodeQuery(StringBuilder b) { super(b); startField("__typename"); startField("id"); }
        public NodeQuery e(Def<CollectionQuery> def) { return on("Collection", CollectionQuery::new, def); }
        public NodeQuery f(Def<ProductQuery> def) { return on("Product", ProductQuery::new, def); }
        public NodeQuery g(Def<ProductVariantQuery> def) { return on("ProductVariant", ProductVariantQuery::new, def); }
    }

    public static class CollectionQuery extends Sel<CollectionQuery> {
        CollectionQuery(StringBuilder b) { super(b); startField("id"); }
        public CollectionQuery m() { return leaf("handle"); }
        public CollectionQuery n(Def<ImageQuery> def) { return sub("image", "", ImageQuery::new, def); }
        public CollectionQuery o(Def<CollectionProductsArguments> a, Def<ProductConnectionQuery> def) { return sub("products", CollectionProductsArguments::new, a, ProductConnectionQuery::new, def); }
        public CollectionQuery p() { return leaf("title"); }
    }
    public static class CollectionConnectionQuery extends Sel<CollectionConnectionQuery> {
        CollectionConnectionQuery(StringBuilder b) { super(b); }
        public CollectionConnectionQuery e(Def<NodeEdgeQuery<CollectionQuery>> def) { return sub("edges", "", b -> new NodeEdgeQuery<>(b, CollectionQuery::new), def); }
        public CollectionConnectionQuery f(Def<CollectionQuery> def) { return sub("nodes", "", CollectionQuery::new, def); }
    }

    public static class ProductConnectionQuery extends Sel<ProductConnectionQuery> {
        ProductConnectionQuery(StringBuilder b) { super(b); }
        public ProductConnectionQuery e(Def<ProductEdgeQuery> def) { return sub("edges", "", ProductEdgeQuery::new, def); }
        public ProductConnectionQuery f(Def<FilterQuery> def) { return sub("filters", "", FilterQuery::new, def); }
        public ProductConnectionQuery g(Def<PageInfoQuery> def) { return sub("pageInfo", "", PageInfoQuery::new, def); }
    }
    public static class ProductEdgeQuery extends Sel<ProductEdgeQuery> {
        ProductEdgeQuery(StringBuilder b) { super(b); }
        public ProductEdgeQuery e() { return leaf("cursor"); }
        public ProductEdgeQuery f(Def<ProductQuery> def) { return sub("node", "", ProductQuery::new, def); }
    }
    public static class PageInfoQuery extends Sel<PageInfoQuery> {
        PageInfoQuery(StringBuilder b) { super(b); }
        public PageInfoQuery e() { return leaf("hasNextPage"); }
    }
    public static class FilterQuery extends Sel<FilterQuery> {
        FilterQuery(StringBuilder b) { super(b); }
        public FilterQuery e() { return leaf("id"); }
        public FilterQuery f() { return leaf("label"); }
        public FilterQuery g() { return leaf("type"); }
        public FilterQuery h(Def<FilterValueQuery> def) { return sub("values", "", FilterValueQuery::new, def); }
    }
    public static class FilterValueQuery extends Sel<FilterValueQuery> {
        FilterValueQuery(StringBuilder b) { super(b); }
        public FilterValueQuery e() { return leaf("count"); }
        public FilterValueQuery f() { return leaf("id"); }
        public FilterValueQuery g() { return leaf("input"); }
        public FilterValueQuery h() { return leaf("label"); }
    }

    public static class ProductQuery extends Sel<ProductQuery> {
        ProductQuery(StringBuilder b) { super(b); startField("id"); }
        public ProductQuery k() { return leaf("availableForSale"); }
        public ProductQuery l(Def<FirstArguments> a, Def<CollectionConnectionQuery> def) { return sub("collections", FirstArguments::new, a, CollectionConnectionQuery::new, def); }
        public ProductQuery p(Def<FirstArguments> a, Def<EdgesQuery<ImageQuery>> def) { return sub("images", FirstArguments::new, a, edges(ImageQuery::new), def); }
        public ProductQuery t(Def<FirstArguments> a, Def<ProductOptionQuery> def) { return sub("options", FirstArguments::new, a, ProductOptionQuery::new, def); }
        public ProductQuery x() { return leaf("tags"); }
        public ProductQuery y() { return leaf("title"); }
        public ProductQuery createdAt() { return leaf("createdAt"); }
        public ProductQuery descriptionHtml() { return leaf("descriptionHtml"); }
        public ProductQuery handle() { return leaf("handle"); }
        public ProductQuery onlineStoreUrl() { return leaf("onlineStoreUrl"); }
        public ProductQuery productType() { return leaf("productType"); }
        public ProductQuery requiresSellingPlan() { return leaf("requiresSellingPlan"); }
        public ProductQuery vendor() { return leaf("vendor"); }
        public ProductQuery media(Def<FirstArguments> a, Def<EdgesQuery<MediaQuery>> def) { return sub("media", FirstArguments::new, a, edges(MediaQuery::new), def); }
        public ProductQuery metafields(List<HasMetafieldsIdentifier> identifiers, Def<MetafieldQuery> def) { return sub("metafields", args("identifiers", identifiers), MetafieldQuery::new, def); }
        public ProductQuery sellingPlanGroups(Def<FirstArguments> a, Def<EdgesQuery<SellingPlanGroupQuery>> def) { return sub("sellingPlanGroups", FirstArguments::new, a, edges(SellingPlanGroupQuery::new), def); }
        public ProductQuery variants(Def<FirstArguments> a, Def<EdgesQuery<ProductVariantQuery>> def) { return sub("variants", FirstArguments::new, a, edges(ProductVariantQuery::new), def); }
    }
    public static class ProductOptionQuery extends Sel<ProductOptionQuery> {
        ProductOptionQuery(StringBuilder b) { super(b); startField("id"); }
        public ProductOptionQuery e() { return leaf("name"); }
        public ProductOptionQuery optionValues(Def<ProductOptionValueQuery> def) { return sub("optionValues", "", ProductOptionValueQuery::new, def); }
    }
    public static class ProductOptionValueQuery extends Sel<ProductOptionValueQuery> {
        ProductOptionValueQuery(StringBuilder b) { super(b); startField("id"); }
        public ProductOptionValueQuery name() { return leaf("name"); }
        public ProductOptionValueQuery firstSelectableVariant(Def<ProductVariantQuery> def) { return sub("firstSelectableVariant", "", ProductVariantQuery::new, def); }
        public ProductOptionValueQuery swatch(Def<ProductOptionValueSwatchQuery> def) { return sub("swatch", "", ProductOptionValueSwatchQuery::new, def); }
    }
    public static class ProductOptionValueSwatchQuery extends Sel<ProductOptionValueSwatchQuery> {
        ProductOptionValueSwatchQuery(StringBuilder b) { super(b); }
        public ProductOptionValueSwatchQuery color() { return leaf("color"); }
        public ProductOptionValueSwatchQuery image(Def<MediaQuery> def) { return sub("image", "", MediaQuery::new, def); }
    }
    public static class ProductVariantQuery extends Sel<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder b) { super(b); startField("id"); }
        public ProductVariantQuery f() { return leaf("availableForSale"); }
        public ProductVariantQuery h(Def<ImageQuery> def) { return sub("image", "", ImageQuery::new, def); }
        public ProductVariantQuery k(Def<ProductQuery> def) { return sub("product", "", ProductQuery::new, def); }
        public ProductVariantQuery m(Def<SelectedOptionQuery> def) { return sub("selectedOptions", "", SelectedOptionQuery::new, def); }
        public ProductVariantQuery p() { return leaf("title"); }
        public ProductVariantQuery compareAtPrice(Def<MoneyV2Query> def) { return sub("compareAtPrice", "", MoneyV2Query::new, def); }
        public ProductVariantQuery price(Def<MoneyV2Query> def) { return sub("price", "", MoneyV2Query::new, def); }
        public ProductVariantQuery quantityAvailable() { return leaf("quantityAvailable"); }
        public ProductVariantQuery sku() { return leaf("sku"); }
        public ProductVariantQuery weight() { return leaf("weight"); }
        public ProductVariantQuery weightUnit() { return leaf("weightUnit"); }
        public ProductVariantQuery metafields(List<HasMetafieldsIdentifier> identifiers, Def<MetafieldQuery> def) { return sub("metafields", args("identifiers", identifiers), MetafieldQuery::new, def); }
        public ProductVariantQuery sellingPlanAllocations(Def<FirstArguments> a, Def<EdgesQuery<SellingPlanAllocationQuery>> def) { return sub("sellingPlanAllocations", FirstArguments::new, a, edges(SellingPlanAllocationQuery::new), def); }
    }
    public static class SelectedOptionQuery extends Sel<SelectedOptionQuery> {
        SelectedOptionQuery(StringBuilder b) { super(b); }
        public SelectedOptionQuery e() { return leaf("name"); }
        public SelectedOptionQuery f() { return leaf("value"); }
    }
    public static class MoneyV2Query extends Sel<MoneyV2Query> {
        MoneyV2Query(StringBuilder b) { super(b); }
        public MoneyV2Query amount() { return leaf("amount"); }
        public MoneyV2Query currencyCode() { return leaf("currencyCode"); }
    }
    public static class ImageQuery extends Sel<ImageQuery> {
        ImageQuery(StringBuilder b) { super(b); }
        public ImageQuery id() { return leaf("id"); }
        public ImageQuery url() { return leaf("url"); }
        public ImageQuery width() { return leaf("width"); }
        public ImageQuery height() { return leaf("height"); }
    }
    public static class MediaQuery extends Sel<MediaQuery> {
        MediaQuery(StringBuilder b) { super(b); startField("__typename"); startField("id"); }
        public MediaQuery mediaContentType() { return leaf("mediaContentType"); }
        public MediaQuery onMediaImage(Def<MediaImageQuery> def) { return on("MediaImage", MediaImageQuery::new, def); }
        public MediaQuery onVideo(Def<VideoQuery> def) { return on("Video", VideoQuery::new, def); }
    }
    public static class MediaImageQuery extends Sel<MediaImageQuery> {
        MediaImageQuery(StringBuilder b) { super(b); startField("id"); }
        public MediaImageQuery alt() { return leaf("alt"); }
        public MediaImageQuery image(Def<ImageQuery> def) { return sub("image", "", ImageQuery::new, def); }
        public MediaImageQuery previewImage(Def<ImageQuery> def) { return sub("previewImage", "", ImageQuery::new, def); }
    }
    public static class VideoQuery extends Sel<VideoQuery> {
        VideoQuery(StringBuilder b) { super(b); startField("id"); }
        public VideoQuery alt() { return leaf("alt"); }
        public VideoQuery previewImage(Def<ImageQuery> def) { return sub("previewImage", "", ImageQuery::new, def); }
        public VideoQuery sources(Def<VideoSourceQuery> def) { return sub("sources", "", VideoSourceQuery::new, def); }
    }
    public static class VideoSourceQuery extends Sel<VideoSourceQuery> {
        VideoSourceQuery(StringBuilder b) { super(b); }
        public VideoSourceQuery url() { return leaf("url"); }
        public VideoSourceQuery width() { return leaf("width"); }
        public VideoSourceQuery height() { return leaf("height"); }
    }
    public static class GenericFileQuery extends Sel<GenericFileQuery> {
        GenericFileQuery(StringBuilder b) { super(b); startField("id"); }
        public GenericFileQuery alt() { return leaf("alt"); }
        public GenericFileQuery mimeType() { return leaf("mimeType"); }
        public GenericFileQuery previewImage(Def<ImageQuery> def) { return sub("previewImage", "", ImageQuery::new, def); }
        public GenericFileQuery url() { return leaf("url"); }
    }
    public static class MetafieldQuery extends Sel<MetafieldQuery> {
        MetafieldQuery(StringBuilder b) { super(b); startField("id"); }
        public MetafieldQuery namespace() { return leaf("namespace"); }
        public MetafieldQuery key() { return leaf("key"); }
        public MetafieldQuery description() { return leaf("description"); }
        public MetafieldQuery type() { return leaf("type"); }
        public MetafieldQuery value() { return leaf("value"); }
        public MetafieldQuery reference(Def<MetafieldReferenceQuery> def) { return sub("reference", "", MetafieldReferenceQuery::new, def); }
        public MetafieldQuery references(Def<FirstArguments> a, Def<MetafieldReferenceConnectionQuery> def) { return sub("references", FirstArguments::new, a, MetafieldReferenceConnectionQuery::new, def); }
    }
    public static class MetafieldReferenceConnectionQuery extends Sel<MetafieldReferenceConnectionQuery> {
        MetafieldReferenceConnectionQuery(StringBuilder b) { super(b); }
        public MetafieldReferenceConnectionQuery nodes(Def<MetafieldReferenceQuery> def) { return sub("nodes", "", MetafieldReferenceQuery::new, def); }
    }
    public static class MetafieldReferenceQuery extends Sel<MetafieldReferenceQuery> {
        MetafieldReferenceQuery(StringBuilder b) { super(b); startField("__typename"); }
        public MetafieldReferenceQuery onGenericFile(Def<GenericFileQuery> def) { return on("GenericFile", GenericFileQuery::new, def); }
        public MetafieldReferenceQuery onMediaImage(Def<MediaImageQuery> def) { return on("MediaImage", MediaImageQuery::new, def); }
        public MetafieldReferenceQuery onProduct(Def<ProductQuery> def) { return on("Product", ProductQuery::new, def); }
        public MetafieldReferenceQuery onVideo(Def<VideoQuery> def) { return on("Video", VideoQuery::new, def); }
    }
    public static class SellingPlanGroupQuery extends Sel<SellingPlanGroupQuery> {
        SellingPlanGroupQuery(StringBuilder b) { super(b); }
        public SellingPlanGroupQuery appName() { return leaf("appName"); }
        public SellingPlanGroupQuery name() { return leaf("name"); }
        public SellingPlanGroupQuery sellingPlans(Def<FirstArguments> a, Def<EdgesQuery<SellingPlanQuery>> def) { return sub("sellingPlans", FirstArguments::new, a, edges(SellingPlanQuery::new), def); }
    }
    public static class SellingPlanAllocationQuery extends Sel<SellingPlanAllocationQuery> {
        SellingPlanAllocationQuery(StringBuilder b) { super(b); }
        public SellingPlanAllocationQuery sellingPlan(Def<SellingPlanQuery> def) { return sub("sellingPlan", "", SellingPlanQuery::new, def); }
    }
    public static class SellingPlanQuery extends Sel<SellingPlanQuery> {
        SellingPlanQuery(StringBuilder b) { super(b); startField("id"); }
        public SellingPlanQuery name() { return leaf("name"); }
        public SellingPlanQuery description() { return leaf("description"); }
        public SellingPlanQuery recurringDeliveries() { return leaf("recurringDeliveries"); }
        public SellingPlanQuery options(Def<SelectedOptionQuery> def) { return sub("options", "", SelectedOptionQuery::new, def); }
        public SellingPlanQuery priceAdjustments(Def<SellingPlanPriceAdjustmentQuery> def) { return sub("priceAdjustments", "", SellingPlanPriceAdjustmentQuery::new, def); }
    }
    public static class SellingPlanPriceAdjustmentQuery extends Sel<SellingPlanPriceAdjustmentQuery> {
        SellingPlanPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanPriceAdjustmentQuery orderCount() { return leaf("orderCount"); }
        public SellingPlanPriceAdjustmentQuery adjustmentValue(Def<SellingPlanPriceAdjustmentValueQuery> def) { return sub("adjustmentValue", "", SellingPlanPriceAdjustmentValueQuery::new, def); }
    }
    public static class SellingPlanPriceAdjustmentValueQuery extends Sel<SellingPlanPriceAdjustmentValueQuery> {
        SellingPlanPriceAdjustmentValueQuery(StringBuilder b) { super(b); startField("__typename"); }
        public SellingPlanPriceAdjustmentValueQuery onSellingPlanFixedAmountPriceAdjustment(Def<SellingPlanFixedAmountPriceAdjustmentQuery> def) { return on("SellingPlanFixedAmountPriceAdjustment", SellingPlanFixedAmountPriceAdjustmentQuery::new, def); }
        public SellingPlanPriceAdjustmentValueQuery onSellingPlanFixedPriceAdjustment(Def<SellingPlanFixedPriceAdjustmentQuery> def) { return on("SellingPlanFixedPriceAdjustment", SellingPlanFixedPriceAdjustmentQuery::new, def); }
        public SellingPlanPriceAdjustmentValueQuery onSellingPlanPercentagePriceAdjustment(Def<SellingPlanPercentagePriceAdjustmentQuery> def) { return on("SellingPlanPercentagePriceAdjustment", SellingPlanPercentagePriceAdjustmentQuery::new, def); }
    }
    public static class SellingPlanFixedAmountPriceAdjustmentQuery extends Sel<SellingPlanFixedAmountPriceAdjustmentQuery> {
        SellingPlanFixedAmountPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanFixedAmountPriceAdjustmentQuery adjustmentAmount(Def<MoneyV2Query> def) { return sub("adjustmentAmount", "", MoneyV2Query::new, def); }
    }
    public static class SellingPlanFixedPriceAdjustmentQuery extends Sel<SellingPlanFixedPriceAdjustmentQuery> {
        SellingPlanFixedPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanFixedPriceAdjustmentQuery price(Def<MoneyV2Query> def) { return sub("price", "", MoneyV2Query::new, def); }
    }
    public static class SellingPlanPercentagePriceAdjustmentQuery extends Sel<SellingPlanPercentagePriceAdjustmentQuery> {
        SellingPlanPercentagePriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanPercentagePriceAdjustmentQuery adjustmentPercentage() { return leaf("adjustmentPercentage"); }
    }

    public static class CustomerQuery extends Sel<CustomerQuery> {
        CustomerQuery(StringBuilder b) { super(b); }
        public CustomerQuery e() { return leaf("acceptsMarketing"); }
        public CustomerQuery j(Def<FirstArguments> a, Def<EdgesQuery<MailingAddressQuery>> def) { return sub("addresses", FirstArguments::new, a, edges(MailingAddressQuery::new), def); }
        public CustomerQuery k(Def<MailingAddressQuery> def) { return sub("defaultAddress", "", MailingAddressQuery::new, def); }
        public CustomerQuery l() { return leaf("email"); }
        public CustomerQuery m() { return leaf("firstName"); }
        public CustomerQuery n() { return leaf("id"); }
        public CustomerQuery o() { return leaf("lastName"); }
        public CustomerQuery p(Def<OrdersArguments> a, Def<EdgesQuery<OrderQuery>> def) { return sub("orders", OrdersArguments::new, a, edges(OrderQuery::new), def); }
        public CustomerQuery q() { return leaf("phone"); }
        public CustomerQuery r() { return leaf("tags"); }
    }
    public static class MailingAddressQuery extends Sel<MailingAddressQuery> {
        MailingAddressQuery(StringBuilder b) { super(b); startField("id"); }
        public MailingAddressQuery address1() { return leaf("address1"); }
        public MailingAddressQuery address2() { return leaf("address2"); }
        public MailingAddressQuery city() { return leaf("city"); }
        public MailingAddressQuery company() { return leaf("company"); }
        public MailingAddressQuery country() { return leaf("country"); }
        public MailingAddressQuery countryCodeV2() { return leaf("countryCodeV2"); }
        public MailingAddressQuery firstName() { return leaf("firstName"); }
        public MailingAddressQuery lastName() { return leaf("lastName"); }
        public MailingAddressQuery phone() { return leaf("phone"); }
        public MailingAddressQuery province() { return leaf("province"); }
        public MailingAddressQuery provinceCode() { return leaf("provinceCode"); }
        public MailingAddressQuery zip() { return leaf("zip"); }
    }
    public static class OrderQuery extends Sel<OrderQuery> {
        OrderQuery(StringBuilder b) { super(b); startField("id"); }
        public OrderQuery h() { return leaf("currencyCode"); }
        public OrderQuery i(Def<FirstArguments> a, Def<EdgesQuery<DiscountApplicationQuery>> def) { return sub("discountApplications", FirstArguments::new, a, edges(DiscountApplicationQuery::new), def); }
        public OrderQuery j() { return leaf("financialStatus"); }
        public OrderQuery k() { return leaf("fulfillmentStatus"); }
        public OrderQuery l(Def<FirstArguments> a, Def<EdgesQuery<OrderLineItemQuery>> def) { return sub("lineItems", FirstArguments::new, a, edges(OrderLineItemQuery::new), def); }
        public OrderQuery m() { return leaf("name"); }
        public OrderQuery n() { return leaf("orderNumber"); }
        public OrderQuery o() { return leaf("processedAt"); }
        public OrderQuery p(Def<MailingAddressQuery> def) { return sub("shippingAddress", "", MailingAddressQuery::new, def); }
        public OrderQuery q(Def<DiscountAllocationQuery> def) { return sub("shippingDiscountAllocations", "", DiscountAllocationQuery::new, def); }
        public OrderQuery r() { return leaf("statusUrl"); }
        public OrderQuery s(Def<MoneyV2Query> def) { return sub("subtotalPrice", "", MoneyV2Query::new, def); }
        public OrderQuery t(Def<FirstArguments> a, Def<FulfillmentQuery> def) { return sub("successfulFulfillments", FirstArguments::new, a, FulfillmentQuery::new, def); }
        public OrderQuery u(Def<MoneyV2Query> def) { return sub("totalPrice", "", MoneyV2Query::new, def); }
        public OrderQuery v(Def<MoneyV2Query> def) { return sub("totalShippingPrice", "", MoneyV2Query::new, def); }
    }
    public static class OrderLineItemQuery extends Sel<OrderLineItemQuery> {
        OrderLineItemQuery(StringBuilder b) { super(b); }
        public OrderLineItemQuery e(Def<DiscountAllocationQuery> def) { return sub("discountAllocations", "", DiscountAllocationQuery::new, def); }
        public OrderLineItemQuery f(Def<MoneyV2Query> def) { return sub("discountedTotalPrice", "", MoneyV2Query::new, def); }
        public OrderLineItemQuery g(Def<MoneyV2Query> def) { return sub("originalTotalPrice", "", MoneyV2Query::new, def); }
        public OrderLineItemQuery h() { return leaf("quantity"); }
        public OrderLineItemQuery i() { return leaf("title"); }
        public OrderLineItemQuery j(Def<ProductVariantQuery> def) { return sub("variant", "", ProductVariantQuery::new, def); }
    }
    public static class DiscountAllocationQuery extends Sel<DiscountAllocationQuery> {
        DiscountAllocationQuery(StringBuilder b) { super(b); }
        public DiscountAllocationQuery allocatedAmount(Def<MoneyV2Query> def) { return sub("allocatedAmount", "", MoneyV2Query::new, def); }
        public DiscountAllocationQuery discountApplication(Def<DiscountApplicationQuery> def) { return sub("discountApplication", "", DiscountApplicationQuery::new, def); }
    }
    public static class DiscountApplicationQuery extends Sel<DiscountApplicationQuery> {
        DiscountApplicationQuery(StringBuilder b) { super(b); startField("__typename"); }
        public DiscountApplicationQuery e() { return leaf("allocationMethod"); }
        public DiscountApplicationQuery j(Def<PricingValueQuery> def) { return sub("value", "", PricingValueQuery::new, def); }
        public DiscountApplicationQuery onAutomaticDiscountApplication(Def<DiscountTitleQuery> def) { return on("AutomaticDiscountApplication", DiscountTitleQuery::new, def); }
        public DiscountApplicationQuery onDiscountCodeApplication(Def<DiscountCodeApplicationQuery> def) { return on("DiscountCodeApplication", DiscountCodeApplicationQuery::new, def); }
        public DiscountApplicationQuery onManualDiscountApplication(Def<DiscountTitleQuery> def) { return on("ManualDiscountApplication", DiscountTitleQuery::new, def); }
        public DiscountApplicationQuery onScriptDiscountApplication(Def<DiscountTitleQuery> def) { return on("ScriptDiscountApplication", DiscountTitleQuery::new, def); }
    }
    /** The title of an automatic, manual or script discount application. */
    public static class DiscountTitleQuery extends Sel<DiscountTitleQuery> {
        DiscountTitleQuery(StringBuilder b) { super(b); }
        public DiscountTitleQuery title() { return leaf("title"); }
    }
    public static class DiscountCodeApplicationQuery extends Sel<DiscountCodeApplicationQuery> {
        DiscountCodeApplicationQuery(StringBuilder b) { super(b); }
        public DiscountCodeApplicationQuery code() { return leaf("code"); }
    }
    public static class PricingValueQuery extends Sel<PricingValueQuery> {
        PricingValueQuery(StringBuilder b) { super(b); startField("__typename"); }
        public PricingValueQuery e(Def<MoneyV2Query> def) { return on("MoneyV2", MoneyV2Query::new, def); }
        public PricingValueQuery f(Def<PricingPercentageValueQuery> def) { return on("PricingPercentageValue", PricingPercentageValueQuery::new, def); }
    }
    public static class PricingPercentageValueQuery extends Sel<PricingPercentageValueQuery> {
        PricingPercentageValueQuery(StringBuilder b) { super(b); }
        public PricingPercentageValueQuery e() { return leaf("percentage"); }
    }
    public static class FulfillmentQuery extends Sel<FulfillmentQuery> {
        FulfillmentQuery(StringBuilder b) { super(b); }
        public FulfillmentQuery f() { return leaf("trackingCompany"); }
        public FulfillmentQuery g(Def<FirstArguments> a, Def<FulfillmentTrackingInfoQuery> def) { return sub("trackingInfo", FirstArguments::new, a, FulfillmentTrackingInfoQuery::new, def); }
    }
    public static class FulfillmentTrackingInfoQuery extends Sel<FulfillmentTrackingInfoQuery> {
        FulfillmentTrackingInfoQuery(StringBuilder b) { super(b); }
        public FulfillmentTrackingInfoQuery e() { return leaf("url"); }
    }

    public static class ShopQuery extends Sel<ShopQuery> {
        ShopQuery(StringBuilder b) { super(b); }
        public ShopQuery e(Def<DomainQuery> def) { return sub("primaryDomain", "", DomainQuery::new, def); }
        public ShopQuery f(Def<ShopPolicyQuery> def) { return sub("privacyPolicy", "", ShopPolicyQuery::new, def); }
        public ShopQuery g(Def<ShopPolicyQuery> def) { return sub("refundPolicy", "", ShopPolicyQuery::new, def); }
        public ShopQuery h(Def<ShopPolicyQuery> def) { return sub("shippingPolicy", "", ShopPolicyQuery::new, def); }
        public ShopQuery i(Def<ShopPolicyQuery> def) { return sub("termsOfService", "", ShopPolicyQuery::new, def); }
    }
    public static class ShopPolicyQuery extends Sel<ShopPolicyQuery> {
        ShopPolicyQuery(StringBuilder b) { super(b); startField("id"); }
        public ShopPolicyQuery e() { return leaf("body"); }
        public ShopPolicyQuery f() { return leaf("title"); }
        public ShopPolicyQuery g() { return leaf("url"); }
    }
    public static class DomainQuery extends Sel<DomainQuery> {
        DomainQuery(StringBuilder b) { super(b); }
        public DomainQuery e() { return leaf("host"); }
        public DomainQuery f() { return leaf("sslEnabled"); }
        public DomainQuery g() { return leaf("url"); }
    }
    public static class LocalizationQuery extends Sel<LocalizationQuery> {
        LocalizationQuery(StringBuilder b) { super(b); }
        public LocalizationQuery e(Def<CountryQuery> def) { return sub("availableCountries", "", CountryQuery::new, def); }
        public LocalizationQuery f(Def<CountryQuery> def) { return sub("country", "", CountryQuery::new, def); }
    }
    public static class CountryQuery extends Sel<CountryQuery> {
        CountryQuery(StringBuilder b) { super(b); }
        public CountryQuery e(Def<CurrencyQuery> def) { return sub("currency", "", CurrencyQuery::new, def); }
        public CountryQuery f() { return leaf("isoCode"); }
        public CountryQuery g() { return leaf("name"); }
    }
    public static class CurrencyQuery extends Sel<CurrencyQuery> {
        CurrencyQuery(StringBuilder b) { super(b); }
        public CurrencyQuery e() { return leaf("isoCode"); }
        public CurrencyQuery f() { return leaf("name"); }
        public CurrencyQuery g() { return leaf("symbol"); }
    }
    public static class PageQuery extends Sel<PageQuery> {
        PageQuery(StringBuilder b) { super(b); startField("id"); }
        public PageQuery e() { return leaf("body"); }
        public PageQuery f() { return leaf("handle"); }
        public PageQuery g() { return leaf("title"); }
    }

    public static class MutationQuery extends Sel<MutationQuery> {
        MutationQuery(StringBuilder b) { super(b); }
        public MutationQuery i(String customerAccessToken, MailingAddressInput address, Def<CustomerAddressCreatePayloadQuery> def) {
            return sub("customerAddressCreate", args("customerAccessToken", customerAccessToken, "address", address), CustomerAddressCreatePayloadQuery::new, def); }
        public MutationQuery j(ID addressId, String customerAccessToken, Def<CustomerDefaultAddressUpdatePayloadQuery> def) {
            return sub("customerDefaultAddressUpdate", args("addressId", addressId, "customerAccessToken", customerAccessToken), CustomerDefaultAddressUpdatePayloadQuery::new, def); }
        public MutationQuery k(String customerAccessToken, ID id, MailingAddressInput address, Def<CustomerAddressUpdatePayloadQuery> def) {
            return sub("customerAddressUpdate", args("customerAccessToken", customerAccessToken, "id", id, "address", address), CustomerAddressUpdatePayloadQuery::new, def); }
        public MutationQuery m(String customerAccessToken, ID id, Def<CustomerAddressDeletePayloadQuery> def) {
            return sub("customerAddressDelete", args("customerAccessToken", customerAccessToken, "id", id), CustomerAddressDeletePayloadQuery::new, def); }
        public MutationQuery f(CartCreateArgumentsDefinition a, CartCreatePayloadQueryDefinition def) { return sub("cartCreate", CartCreateArguments::new, a, CartCreatePayloadQuery::new, def); }
        public MutationQuery h(String customerAccessToken, Def<CustomerAccessTokenRenewPayloadQuery> def) {
            return sub("customerAccessTokenRenew", args("customerAccessToken", customerAccessToken), CustomerAccessTokenRenewPayloadQuery::new, def); }
        public MutationQuery l(CustomerCreateInput input, Def<CustomerCreatePayloadQuery> def) { return sub("customerCreate", args("input", input), CustomerCreatePayloadQuery::new, def); }
        public MutationQuery n(String email, Def<CustomerRecoverPayloadQuery> def) { return sub("customerRecover", args("email", email), CustomerRecoverPayloadQuery::new, def); }
        public MutationQuery customerAccessTokenCreate(CustomerAccessTokenCreateInput input, Def<CustomerAccessTokenCreatePayloadQuery> def) {
            return sub("customerAccessTokenCreate", args("input", input), CustomerAccessTokenCreatePayloadQuery::new, def); }
        public MutationQuery customerUpdate(String customerAccessToken, CustomerUpdateInput customer, Def<CustomerUpdatePayloadQuery> def) {
            return sub("customerUpdate", args("customerAccessToken", customerAccessToken, "customer", customer), CustomerUpdatePayloadQuery::new, def); }

        public interface CartCreateArgumentsDefinition extends Def<CartCreateArguments> {}
        public static class CartCreateArguments extends Args<CartCreateArguments> {
            CartCreateArguments(StringBuilder b) { super(b); }
            public CartCreateArguments c(CartInput v) { return arg("input", v); }
        }
    }
    /** Payload with customerAddress (e) and customerUserErrors (f). */
    public static class AddressPayloadQuery<T extends AddressPayloadQuery<T>> extends Sel<T> {
        AddressPayloadQuery(StringBuilder b) { super(b); }
        public T e(Def<MailingAddressQuery> def) { return sub("customerAddress", "", MailingAddressQuery::new, def); }
        public T f(Def<CustomerUserErrorQuery> def) { return sub("customerUserErrors", "", CustomerUserErrorQuery::new, def); }
    }
    /** Payload read only for its customerUserErrors (e). */
    public static class ErrorsPayloadQuery<T extends ErrorsPayloadQuery<T>> extends Sel<T> {
        ErrorsPayloadQuery(StringBuilder b) { super(b); }
        public T e(Def<CustomerUserErrorQuery> def) { return sub("customerUserErrors", "", CustomerUserErrorQuery::new, def); }
    }
    public static class CustomerAddressCreatePayloadQuery extends AddressPayloadQuery<CustomerAddressCreatePayloadQuery> { CustomerAddressCreatePayloadQuery(StringBuilder b) { super(b); } }
    public static class CustomerAddressUpdatePayloadQuery extends AddressPayloadQuery<CustomerAddressUpdatePayloadQuery> { CustomerAddressUpdatePayloadQuery(StringBuilder b) { super(b); } }
    public static class CustomerAddressDeletePayloadQuery extends ErrorsPayloadQuery<CustomerAddressDeletePayloadQuery> { CustomerAddressDeletePayloadQuery(StringBuilder b) { super(b); } }
    public static class CustomerDefaultAddressUpdatePayloadQuery extends ErrorsPayloadQuery<CustomerDefaultAddressUpdatePayloadQuery> { CustomerDefaultAddressUpdatePayloadQuery(StringBuilder b) { super(b); } }
    public static class CustomerRecoverPayloadQuery extends ErrorsPayloadQuery<CustomerRecoverPayloadQuery> { CustomerRecoverPayloadQuery(StringBuilder b) { super(b); } }
    public static class CustomerUpdatePayloadQuery extends Sel<CustomerUpdatePayloadQuery> {
        CustomerUpdatePayloadQuery(StringBuilder b) { super(b); }
        public CustomerUpdatePayloadQuery customerUserErrors(Def<CustomerUserErrorQuery> def) { return sub("customerUserErrors", "", CustomerUserErrorQuery::new, def); }
    }
    public static class CustomerCreatePayloadQuery extends Sel<CustomerCreatePayloadQuery> {
        CustomerCreatePayloadQuery(StringBuilder b) { super(b); }
        public CustomerCreatePayloadQuery e(Def<CustomerQuery> def) { return sub("customer", "", CustomerQuery::new, def); }
        public CustomerCreatePayloadQuery f(Def<CustomerUserErrorQuery> def) { return sub("customerUserErrors", "", CustomerUserErrorQuery::new, def); }
    }
    public static class CustomerAccessTokenCreatePayloadQuery extends Sel<CustomerAccessTokenCreatePayloadQuery> {
        CustomerAccessTokenCreatePayloadQuery(StringBuilder b) { super(b); }
        public CustomerAccessTokenCreatePayloadQuery e(Def<CustomerAccessTokenQuery> def) { return sub("customerAccessToken", "", CustomerAccessTokenQuery::new, def); }
        public CustomerAccessTokenCreatePayloadQuery f(Def<CustomerUserErrorQuery> def) { return sub("customerUserErrors", "", CustomerUserErrorQuery::new, def); }
    }
    public static class CustomerAccessTokenRenewPayloadQuery extends Sel<CustomerAccessTokenRenewPayloadQuery> {
        CustomerAccessTokenRenewPayloadQuery(StringBuilder b) { super(b); }
        public CustomerAccessTokenRenewPayloadQuery e(Def<CustomerAccessTokenQuery> def) { return sub("customerAccessToken", "", CustomerAccessTokenQuery::new, def); }
        public CustomerAccessTokenRenewPayloadQuery f(Def<UserErrorQuery> def) { return sub("userErrors", "", UserErrorQuery::new, def); }
    }
    public static class CustomerAccessTokenQuery extends Sel<CustomerAccessTokenQuery> {
        CustomerAccessTokenQuery(StringBuilder b) { super(b); }
        public CustomerAccessTokenQuery e() { return leaf("accessToken"); }
        public CustomerAccessTokenQuery f() { return leaf("expiresAt"); }
    }
    public static class UserErrorQuery extends Sel<UserErrorQuery> {
        UserErrorQuery(StringBuilder b) { super(b); }
        public UserErrorQuery e() { return leaf("field"); }
        public UserErrorQuery f() { return leaf("message"); }
    }
    public interface CartCreatePayloadQueryDefinition extends Def<CartCreatePayloadQuery> {}
    public static class CartCreatePayloadQuery extends Sel<CartCreatePayloadQuery> {
        CartCreatePayloadQuery(StringBuilder b) { super(b); }
        public CartCreatePayloadQuery e(Def<CartQuery> def) { return sub("cart", "", CartQuery::new, def); }
        public CartCreatePayloadQuery f(Def<CartUserErrorQuery> def) { return sub("userErrors", "", CartUserErrorQuery::new, def); }
    }
    public static class CartQuery extends Sel<CartQuery> {
        CartQuery(StringBuilder b) { super(b); startField("id"); }
        public CartQuery e() { return leaf("checkoutUrl"); }
    }
    public static class CartUserErrorQuery extends Sel<CartUserErrorQuery> {
        CartUserErrorQuery(StringBuilder b) { super(b); }
        public CartUserErrorQuery e() { return leaf("code"); }
        public CartUserErrorQuery f() { return leaf("field"); }
        public CartUserErrorQuery g() { return leaf("message"); }
    }
    public static class CustomerUserErrorQuery extends Sel<CustomerUserErrorQuery> {
        CustomerUserErrorQuery(StringBuilder b) { super(b); }
        public CustomerUserErrorQuery e() { return leaf("code"); }
        public CustomerUserErrorQuery f() { return leaf("field"); }
        public CustomerUserErrorQuery g() { return leaf("message"); }
        public CustomerUserErrorQuery field() { return f(); }
        public CustomerUserErrorQuery message() { return g(); }
    }

    // ---------------------------------------------------------------- response side

    /** An object of the JSON answer; getters read its fields, null when absent or null. */
    public static abstract class Response {
        final JsonObject json;
        /**
         * This stub keeps the JSON and reads it again in each getter, ignoring keys that no getter
         * names. The SDK's response classes parse every field in their constructor and throw
         * SchemaViolationError on a key they do not know.
         */
        Response(JsonObject json) { this.json = json; }
        JsonElement field(String k) { JsonElement v = json.get(k); return v == null || v.isJsonNull() ? null : v; }
        String s(String k) { JsonElement v = field(k); return v == null ? null : v.getAsString(); }
        Integer i(String k) { JsonElement v = field(k); return v == null ? null : v.getAsInt(); }
        Double d(String k) { JsonElement v = field(k); return v == null ? null : v.getAsDouble(); }
        Boolean b(String k) { JsonElement v = field(k); return v == null ? null : v.getAsBoolean(); }
        ID id(String k) { String v = s(k); return v == null ? null : new ID(v); }
        Date date(String k) { String v = s(k); return v == null ? null : new Date(OffsetDateTime.parse(v).toInstant().toEpochMilli()); }
        <E extends Enum<E>> E en(String k, Class<E> type) { return parse(type, s(k)); }
        <T> T o(String k, Function<JsonObject, T> mk) { JsonElement v = field(k); return v == null ? null : mk.apply(v.getAsJsonObject()); }
        <T> List<T> list(String k, Function<JsonElement, T> mk) {
            JsonElement v = field(k);
            if (v == null) return null;
            List<T> out = new ArrayList<>();
            for (JsonElement x : v.getAsJsonArray()) out.add(x.isJsonNull() ? null : mk.apply(x));
            return out;
        }
        <T> List<T> objects(String k, Function<JsonObject, T> mk) { return list(k, x -> mk.apply(x.getAsJsonObject())); }
        <T> Connection<T> connection(String k, Function<JsonObject, T> mk) { return o(k, x -> new Connection<>(x, mk)); }
    }

    /** Builds the class the answer's __typename names; kinds not written here read as Unknown. */
    static Object typed(JsonObject j) {
        // In this stub, a __typename not listed here, such as Page or Cart, gives Unknown, and a
        // single Unknown class serves every interface. The SDK builds the named type and has a
        // separate unknown class per interface, such as UnknownNode.
        JsonElement t = j.get("__typename");
        switch (t == null ? "" : t.getAsString()) {
            case "Collection": return new Collection(j);
            case "Product": return new Product(j);
            case "ProductVariant": return new ProductVariant(j);
            case "MediaImage": return new MediaImage(j);
            case "Video": return new Video(j);
            case "GenericFile": return new GenericFile(j);
            case "DiscountCodeApplication": return new DiscountCodeApplication(j);
            case "ManualDiscountApplication": return new ManualDiscountApplication(j);
            case "ScriptDiscountApplication": return new ScriptDiscountApplication(j);
            case "AutomaticDiscountApplication": return new AutomaticDiscountApplication(j);
            case "SellingPlanFixedAmountPriceAdjustment": return new SellingPlanFixedAmountPriceAdjustment(j);
            case "SellingPlanFixedPriceAdjustment": return new SellingPlanFixedPriceAdjustment(j);
            case "SellingPlanPercentagePriceAdjustment": return new SellingPlanPercentagePriceAdjustment(j);
            default: return new Unknown(j);
        }
    }

    public interface Node { ID getId(); }
    public interface Media extends Node { MediaContentType getMediaContentType(); }
    public interface MetafieldReference {}
    public interface DiscountApplication {}
    public interface SellingPlanPriceAdjustmentValue {}

    public static class Unknown extends Response implements Media, MetafieldReference, DiscountApplication, SellingPlanPriceAdjustmentValue {
        Unknown(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public MediaContentType getMediaContentType() { return en("mediaContentType", MediaContentType.class); }
    }

    public static class Connection<T> extends Response {
        final Function<JsonObject, T> mk;
        Connection(JsonObject j, Function<JsonObject, T> mk) { super(j); this.mk = mk; }
        public List<Edge<T>> getEdges() { return objects("edges", x -> new Edge<>(x, mk)); }
        public List<T> getNodes() { return objects("nodes", mk); }
        public List<Edge<T>> k() { return getEdges(); }
    }
    public static class Edge<T> extends Response {
        final Function<JsonObject, T> mk;
        Edge(JsonObject j, Function<JsonObject, T> mk) { super(j); this.mk = mk; }
        public String getCursor() { return s("cursor"); }
        public T getNode() { return o("node", mk); }
        public String k() { return getCursor(); }
        public T l() { return getNode(); }
    }

    public static class QueryRoot extends Response {
        public QueryRoot(JsonObject j) { super(j); }
        public Connection<Collection> getCollections() { return connection("collections", Collection::new); }
        public Collection getCollection() { return o("collection", Collection::new); }
        public Customer getCustomer() { return o("customer", Customer::new); }
        public Localization getLocalization() { return o("localization", Localization::new); }
        public Node getNode() { return o("node", x -> (Node) typed(x)); }
        public List<Node> getNodes() { return objects("nodes", x -> (Node) typed(x)); }
        public Page getPage() { return o("page", Page::new); }
        public Product getProduct() { return o("product", Product::new); }
        public List<Product> getProductRecommendations() { return objects("productRecommendations", Product::new); }
        public Connection<Product> getProducts() { return connection("products", Product::new); }
        public Shop getShop() { return o("shop", Shop::new); }
        public Node k() { return getNode(); }
        public Connection<Collection> m() { return getCollections(); }
        public Customer n() { return getCustomer(); }
        public Node p() { return getNode(); }
        public List<Node> q() { return getNodes(); }
        public Page r() { return getPage(); }
        public Shop v() { return getShop(); }
    }
    public static class Mutation extends Response {
        public Mutation(JsonObject j) { super(j); }
        public AddressPayload getCustomerAddressCreate() { return o("customerAddressCreate", AddressPayload::new); }
        public AddressPayload getCustomerAddressUpdate() { return o("customerAddressUpdate", AddressPayload::new); }
        public CartCreatePayload k() { return o("cartCreate", CartCreatePayload::new); }
        public CustomerAccessTokenRenewPayload m() { return o("customerAccessTokenRenew", CustomerAccessTokenRenewPayload::new); }
        public AddressPayload n() { return getCustomerAddressCreate(); }
        public CustomerCreatePayload p() { return o("customerCreate", CustomerCreatePayload::new); }
        public ErrorsPayload q() { return o("customerRecover", ErrorsPayload::new); }
        public ErrorsPayload r() { return getCustomerUpdate(); }
        public ErrorsPayload getCustomerUpdate() { return o("customerUpdate", ErrorsPayload::new); }
        public CustomerAccessTokenCreatePayload getCustomerAccessTokenCreate() { return o("customerAccessTokenCreate", CustomerAccessTokenCreatePayload::new); }
    }
    /** The customer address mutations' payload: the address. */
    public static class AddressPayload extends Response {
        AddressPayload(JsonObject j) { super(j); }
        public MailingAddress getCustomerAddress() { return o("customerAddress", MailingAddress::new); }
    }
    /** A payload read for its customer user errors only (customerRecover, customerUpdate). */
    public static class ErrorsPayload extends Response {
        ErrorsPayload(JsonObject j) { super(j); }
        public List<CustomerUserError> getCustomerUserErrors() { return objects("customerUserErrors", CustomerUserError::new); }
        public List<CustomerUserError> k() { return getCustomerUserErrors(); }
    }
    public static class CustomerCreatePayload extends Response {
        CustomerCreatePayload(JsonObject j) { super(j); }
        public Customer k() { return o("customer", Customer::new); }
        public List<CustomerUserError> l() { return objects("customerUserErrors", CustomerUserError::new); }
    }
    public static class CustomerAccessTokenCreatePayload extends Response {
        CustomerAccessTokenCreatePayload(JsonObject j) { super(j); }
        public CustomerAccessToken getCustomerAccessToken() { return o("customerAccessToken", CustomerAccessToken::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return objects("customerUserErrors", CustomerUserError::new); }
    }
    public static class CustomerAccessTokenRenewPayload extends Response {
        CustomerAccessTokenRenewPayload(JsonObject j) { super(j); }
        public CustomerAccessToken k() { return o("customerAccessToken", CustomerAccessToken::new); }
        public List<UserError> l() { return objects("userErrors", UserError::new); }
    }
    public static class CustomerAccessToken extends Response {
        CustomerAccessToken(JsonObject j) { super(j); }
        public String getAccessToken() { return s("accessToken"); }
    }
    public static class UserError extends Response {
        UserError(JsonObject j) { super(j); }
        public String k() { return s("message"); }
    }
    public static class CartCreatePayload extends Response {
        CartCreatePayload(JsonObject j) { super(j); }
        public List<CartUserError> getUserErrors() { return objects("userErrors", CartUserError::new); }
        public Cart k() { return o("cart", Cart::new); }
    }
    public static class CustomerUserError extends Response {
        CustomerUserError(JsonObject j) { super(j); }
        public CustomerErrorCode getCode() { return en("code", CustomerErrorCode.class); }
        public String getMessage() { return s("message"); }
        public String l() { return getMessage(); }
    }

    public static class Cart extends Response implements Node {
        Cart(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getCheckoutUrl() { return s("checkoutUrl"); }
    }
    public static class CartUserError extends Response {
        CartUserError(JsonObject j) { super(j); }
        public CartErrorCode getCode() { return en("code", CartErrorCode.class); }
        public List<String> getField() { return list("field", JsonElement::getAsString); }
        public String getMessage() { return s("message"); }
    }

    public static class Customer extends Response {
        Customer(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public Boolean getAcceptsMarketing() { return b("acceptsMarketing"); }
        public String getEmail() { return s("email"); }
        public String getFirstName() { return s("firstName"); }
        public String getLastName() { return s("lastName"); }
        public String getPhone() { return s("phone"); }
        public List<String> getTags() { return list("tags", JsonElement::getAsString); }
        public Connection<MailingAddress> getAddresses() { return connection("addresses", MailingAddress::new); }
        public MailingAddress getDefaultAddress() { return o("defaultAddress", MailingAddress::new); }
        public Connection<Order> getOrders() { return connection("orders", Order::new); }
        public Connection<Order> q() { return getOrders(); }
    }
    public static class MailingAddress extends Response {
        public MailingAddress(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getAddress1() { return s("address1"); }
        public String getAddress2() { return s("address2"); }
        public String getCity() { return s("city"); }
        public String getCompany() { return s("company"); }
        public String getCountry() { return s("country"); }
        public CountryCode getCountryCodeV2() { return en("countryCodeV2", CountryCode.class); }
        public String getFirstName() { return s("firstName"); }
        public String getLastName() { return s("lastName"); }
        public String getPhone() { return s("phone"); }
        public String getProvince() { return s("province"); }
        public String getProvinceCode() { return s("provinceCode"); }
        public String getZip() { return s("zip"); }
    }
    public static class Order extends Response {
        public Order(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public CurrencyCode getCurrencyCode() { return en("currencyCode", CurrencyCode.class); }
        public OrderFulfillmentStatus getFulfillmentStatus() { return en("fulfillmentStatus", OrderFulfillmentStatus.class); }
        public Connection<OrderLineItem> getLineItems() { return connection("lineItems", OrderLineItem::new); }
        public String getName() { return s("name"); }
        public Integer getOrderNumber() { return i("orderNumber"); }
        public Date getProcessedAt() { return date("processedAt"); }
        public MailingAddress getShippingAddress() { return o("shippingAddress", MailingAddress::new); }
        public List<DiscountAllocation> getShippingDiscountAllocations() { return objects("shippingDiscountAllocations", DiscountAllocation::new); }
        public String getStatusUrl() { return s("statusUrl"); }
        public List<Fulfillment> getSuccessfulFulfillments() { return objects("successfulFulfillments", Fulfillment::new); }
        public MoneyV2 getTotalPrice() { return o("totalPrice", MoneyV2::new); }
        public MoneyV2 getTotalShippingPrice() { return o("totalShippingPrice", MoneyV2::new); }
    }
    public static class OrderLineItem extends Response {
        OrderLineItem(JsonObject j) { super(j); }
        public List<DiscountAllocation> getDiscountAllocations() { return objects("discountAllocations", DiscountAllocation::new); }
        public MoneyV2 getOriginalTotalPrice() { return o("originalTotalPrice", MoneyV2::new); }
        public Integer getQuantity() { return i("quantity"); }
        public String getTitle() { return s("title"); }
        public ProductVariant getVariant() { return o("variant", ProductVariant::new); }
    }
    public static class DiscountAllocation extends Response {
        DiscountAllocation(JsonObject j) { super(j); }
        public MoneyV2 getAllocatedAmount() { return o("allocatedAmount", MoneyV2::new); }
        public DiscountApplication getDiscountApplication() { return o("discountApplication", x -> (DiscountApplication) typed(x)); }
    }
    public static class DiscountCodeApplication extends Response implements DiscountApplication {
        DiscountCodeApplication(JsonObject j) { super(j); }
        public String getCode() { return s("code"); }
    }
    public static class ManualDiscountApplication extends Response implements DiscountApplication {
        ManualDiscountApplication(JsonObject j) { super(j); }
        public String getTitle() { return s("title"); }
    }
    public static class ScriptDiscountApplication extends Response implements DiscountApplication {
        ScriptDiscountApplication(JsonObject j) { super(j); }
        public String getTitle() { return s("title"); }
    }
    public static class AutomaticDiscountApplication extends Response implements DiscountApplication {
        AutomaticDiscountApplication(JsonObject j) { super(j); }
        public String getTitle() { return s("title"); }
    }
    public static class Fulfillment extends Response {
        Fulfillment(JsonObject j) { super(j); }
        public String getTrackingCompany() { return s("trackingCompany"); }
        public List<FulfillmentTrackingInfo> getTrackingInfo() { return objects("trackingInfo", FulfillmentTrackingInfo::new); }
    }
    public static class FulfillmentTrackingInfo extends Response {
        FulfillmentTrackingInfo(JsonObject j) { super(j); }
        public String getUrl() { return s("url"); }
    }
    public static class MoneyV2 extends Response {
        MoneyV2(JsonObject j) { super(j); }
        public String getAmount() { return s("amount"); }
        public CurrencyCode getCurrencyCode() { return en("currencyCode", CurrencyCode.class); }
    }

    public static class Collection extends Response implements Node {
        public Collection(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getHandle() { return s("handle"); }
        public Image getImage() { return o("image", Image::new); }
        public ProductConnection getProducts() { return o("products", ProductConnection::new); }
        public ProductConnection m() { return getProducts(); }
        public String getTitle() { return s("title"); }
    }
    public static class ProductConnection extends Connection<Product> {
        ProductConnection(JsonObject j) { super(j, Product::new); }
        public List<Filter> getFilters() { return objects("filters", Filter::new); }
        public List<Filter> l() { return getFilters(); }
    }
    public static class Filter extends Response {
        public Filter(JsonObject j) { super(j); }
        public String getId() { return s("id"); }
        public String getLabel() { return s("label"); }
        public FilterType getType() { return en("type", FilterType.class); }
        public List<FilterValue> getValues() { return objects("values", FilterValue::new); }
    }
    public static class FilterValue extends Response {
        FilterValue(JsonObject j) { super(j); }
        public Integer getCount() { return i("count"); }
        public String getId() { return s("id"); }
        public String getInput() { return s("input"); }
        public String getLabel() { return s("label"); }
    }
    public static class Image extends Response {
        Image(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getUrl() { return s("url"); }
        public Integer getWidth() { return i("width"); }
        public Integer getHeight() { return i("height"); }
    }

    public static class Product extends Response implements Node, MetafieldReference {
        public Product(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public Boolean getAvailableForSale() { return b("availableForSale"); }
        public Connection<Collection> getCollections() { return connection("collections", Collection::new); }
        public Date getCreatedAt() { return date("createdAt"); }
        public String getDescriptionHtml() { return s("descriptionHtml"); }
        public String getHandle() { return s("handle"); }
        public Connection<Image> getImages() { return connection("images", Image::new); }
        public Connection<Media> getMedia() { return connection("media", x -> (Media) typed(x)); }
        public List<Metafield> getMetafields() { return objects("metafields", Metafield::new); }
        public String getOnlineStoreUrl() { return s("onlineStoreUrl"); }
        public List<ProductOption> getOptions() { return objects("options", ProductOption::new); }
        public String getProductType() { return s("productType"); }
        public Boolean getRequiresSellingPlan() { return b("requiresSellingPlan"); }
        public Connection<SellingPlanGroup> getSellingPlanGroups() { return connection("sellingPlanGroups", SellingPlanGroup::new); }
        public List<String> getTags() { return list("tags", JsonElement::getAsString); }
        public String getTitle() { return s("title"); }
        public Connection<ProductVariant> getVariants() { return connection("variants", ProductVariant::new); }
        public String getVendor() { return s("vendor"); }
        public Boolean k() { return getAvailableForSale(); }
        public List<String> x() { return getTags(); }
    }
    public static class ProductOption extends Response {
        ProductOption(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getName() { return s("name"); }
        public List<ProductOptionValue> getOptionValues() { return objects("optionValues", ProductOptionValue::new); }
    }
    public static class ProductOptionValue extends Response {
        ProductOptionValue(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getName() { return s("name"); }
        public ProductVariant getFirstSelectableVariant() { return o("firstSelectableVariant", ProductVariant::new); }
        public ProductOptionValueSwatch getSwatch() { return o("swatch", ProductOptionValueSwatch::new); }
    }
    public static class ProductOptionValueSwatch extends Response {
        ProductOptionValueSwatch(JsonObject j) { super(j); }
        public String getColor() { return s("color"); }
        public Media getImage() { return o("image", x -> (Media) typed(x)); }
    }
    public static class ProductVariant extends Response implements Node {
        public ProductVariant(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public Boolean getAvailableForSale() { return b("availableForSale"); }
        public MoneyV2 getCompareAtPrice() { return o("compareAtPrice", MoneyV2::new); }
        public Image getImage() { return o("image", Image::new); }
        public List<Metafield> getMetafields() { return objects("metafields", Metafield::new); }
        public MoneyV2 getPrice() { return o("price", MoneyV2::new); }
        public Product getProduct() { return o("product", Product::new); }
        public Integer getQuantityAvailable() { return i("quantityAvailable"); }
        public List<SelectedOption> getSelectedOptions() { return objects("selectedOptions", SelectedOption::new); }
        public Connection<SellingPlanAllocation> getSellingPlanAllocations() { return connection("sellingPlanAllocations", SellingPlanAllocation::new); }
        public String getSku() { return s("sku"); }
        public String getTitle() { return s("title"); }
        public Double getWeight() { return d("weight"); }
        public WeightUnit getWeightUnit() { return en("weightUnit", WeightUnit.class); }
    }
    public static class SelectedOption extends Response {
        SelectedOption(JsonObject j) { super(j); }
        public String getName() { return s("name"); }
        public String getValue() { return s("value"); }
    }
    public static class MediaImage extends Response implements Media, MetafieldReference {
        MediaImage(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public MediaContentType getMediaContentType() { return en("mediaContentType", MediaContentType.class); }
        public String getAlt() { return s("alt"); }
        public Image getImage() { return o("image", Image::new); }
        public Image getPreviewImage() { return o("previewImage", Image::new); }
    }
    public static class Video extends Response implements Media, MetafieldReference {
        Video(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public MediaContentType getMediaContentType() { return en("mediaContentType", MediaContentType.class); }
        public String getAlt() { return s("alt"); }
        public Image getPreviewImage() { return o("previewImage", Image::new); }
        public List<VideoSource> getSources() { return objects("sources", VideoSource::new); }
    }
    public static class VideoSource extends Response {
        VideoSource(JsonObject j) { super(j); }
        public String getUrl() { return s("url"); }
        public Integer getWidth() { return i("width"); }
        public Integer getHeight() { return i("height"); }
    }
    public static class GenericFile extends Response implements Node, MetafieldReference {
        GenericFile(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getAlt() { return s("alt"); }
        public String getMimeType() { return s("mimeType"); }
        public Image getPreviewImage() { return o("previewImage", Image::new); }
        public String getUrl() { return s("url"); }
    }
    public static class Metafield extends Response {
        Metafield(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getDescription() { return s("description"); }
        public String getKey() { return s("key"); }
        public String getNamespace() { return s("namespace"); }
        public MetafieldReference getReference() { return o("reference", x -> (MetafieldReference) typed(x)); }
        public Connection<MetafieldReference> getReferences() { return connection("references", x -> (MetafieldReference) typed(x)); }
        public String getType() { return s("type"); }
        public String getValue() { return s("value"); }
    }
    public static class SellingPlanGroup extends Response {
        SellingPlanGroup(JsonObject j) { super(j); }
        public String getAppName() { return s("appName"); }
        public String getName() { return s("name"); }
        public Connection<SellingPlan> getSellingPlans() { return connection("sellingPlans", SellingPlan::new); }
    }
    public static class SellingPlanAllocation extends Response {
        SellingPlanAllocation(JsonObject j) { super(j); }
        public SellingPlan getSellingPlan() { return o("sellingPlan", SellingPlan::new); }
    }
    public static class SellingPlan extends Response {
        SellingPlan(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getDescription() { return s("description"); }
        public String getName() { return s("name"); }
        public List<SelectedOption> getOptions() { return objects("options", SelectedOption::new); }
        public List<SellingPlanPriceAdjustment> getPriceAdjustments() { return objects("priceAdjustments", SellingPlanPriceAdjustment::new); }
        public Boolean getRecurringDeliveries() { return b("recurringDeliveries"); }
    }
    public static class SellingPlanPriceAdjustment extends Response {
        SellingPlanPriceAdjustment(JsonObject j) { super(j); }
        public SellingPlanPriceAdjustmentValue getAdjustmentValue() { return o("adjustmentValue", x -> (SellingPlanPriceAdjustmentValue) typed(x)); }
        public Integer getOrderCount() { return i("orderCount"); }
    }
    public static class SellingPlanFixedAmountPriceAdjustment extends Response implements SellingPlanPriceAdjustmentValue {
        SellingPlanFixedAmountPriceAdjustment(JsonObject j) { super(j); }
        public MoneyV2 getAdjustmentAmount() { return o("adjustmentAmount", MoneyV2::new); }
    }
    public static class SellingPlanFixedPriceAdjustment extends Response implements SellingPlanPriceAdjustmentValue {
        SellingPlanFixedPriceAdjustment(JsonObject j) { super(j); }
        public MoneyV2 getPrice() { return o("price", MoneyV2::new); }
    }
    public static class SellingPlanPercentagePriceAdjustment extends Response implements SellingPlanPriceAdjustmentValue {
        SellingPlanPercentagePriceAdjustment(JsonObject j) { super(j); }
        public Integer getAdjustmentPercentage() { return i("adjustmentPercentage"); }
    }

    public static class Shop extends Response {
        Shop(JsonObject j) { super(j); }
        public Domain getPrimaryDomain() { return o("primaryDomain", Domain::new); }
        public ShopPolicy getPrivacyPolicy() { return o("privacyPolicy", ShopPolicy::new); }
        public ShopPolicy getRefundPolicy() { return o("refundPolicy", ShopPolicy::new); }
        public ShopPolicy getShippingPolicy() { return o("shippingPolicy", ShopPolicy::new); }
        public ShopPolicy getTermsOfService() { return o("termsOfService", ShopPolicy::new); }
        public Domain k() { return getPrimaryDomain(); }
    }
    public static class Domain extends Response {
        Domain(JsonObject j) { super(j); }
        public String getHost() { return s("host"); }
        public String k() { return getHost(); }
    }
    public static class ShopPolicy extends Response {
        ShopPolicy(JsonObject j) { super(j); }
        public String getBody() { return s("body"); }
        public String getTitle() { return s("title"); }
        public String getUrl() { return s("url"); }
    }
    public static class Page extends Response implements Node {
        Page(JsonObject j) { super(j); }
        public ID getId() { return id("id"); }
        public String getBody() { return s("body"); }
        public String getHandle() { return s("handle"); }
        public String getTitle() { return s("title"); }
    }
    public static class Localization extends Response {
        Localization(JsonObject j) { super(j); }
        public List<Country> getAvailableCountries() { return objects("availableCountries", Country::new); }
        public Country getCountry() { return o("country", Country::new); }
    }
    public static class Country extends Response {
        Country(JsonObject j) { super(j); }
        public Currency getCurrency() { return o("currency", Currency::new); }
        public CountryCode getIsoCode() { return en("isoCode", CountryCode.class); }
        public String getName() { return s("name"); }
    }
    public static class Currency extends Response {
        Currency(JsonObject j) { super(j); }
        public CurrencyCode getIsoCode() { return en("isoCode", CurrencyCode.class); }
        public String getName() { return s("name"); }
        public String getSymbol() { return s("symbol"); }
    }
}
