/*
 * Stand-in of the portal's rent payment calls, and plain stand-ins of the two card gateways the
 * app tokenizes cards with (IntegraPay and WebDosh), which can't be had either. All are paths of
 * the portal stand-in's server and work on its store:
 *
 *   /api/TenantPaymentParams, TenantNextRentDue, TenantPay, TenantPayMethod,
 *       TenantRemovePayAccount, TenantChangeFrequency, TenantChangeDue  (Bearer token, data part)
 *   /api/TenantDDRequest, TenantDDRequestSign, TenantDDRequestDone  (the direct-debit request
 *       pages the app's WebView opens; the form carries the access token, RFC 6750 §2.2)
 *   /integrapay/businesses/<business_key>/services/tokenize-card
 *   /webdosh/post2/access_token, /webdosh/post2/temporary_token/create
 *
 * Each property's gateway settings are the data file's payment_gateways rows. A refused call
 * answers status 400 or 401 with {"error_description": message}, the text the app shows; a call
 * on a lease the tenant does not have answers {"success":"ERROR"} (status 200).
 */
package portal;

import static portal.PortalServer.array;
import static portal.PortalServer.dataPart;
import static portal.PortalServer.id;
import static portal.PortalServer.json;
import static portal.PortalServer.num;
import static portal.PortalServer.now;
import static portal.PortalServer.ok;
import static portal.PortalServer.okData;
import static portal.PortalServer.readMultipart;
import static portal.PortalServer.str;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The payment handlers. Saved cards and bank accounts are user_accounts rows; a gateway token is
 * a gateway_tokens row {token, kind, expires, used, card}; a direct-debit request waiting for its
 * signature is a dd_requests row. Requests to change the default method, remove an account or
 * change the frequency or due date are also listed in the tenant's payment_requests.
 */
final class PortalPayments {

    /** Days per payment period, by the lower-case names the app sends. */
    private static final Map<String, Double> PERIOD_DAYS = Map.of("daily", 1.0, "weekly", 7.0,
            "fortnightly", 14.0, "four weekly", 28.0, "monthly", 365.0 / 12);

    /** Lifetime of a gateway token, in minutes. */
    private static final int TOKEN_MINUTES = 15;

    private static final Pattern TOKENIZE = Pattern.compile("/integrapay/businesses/([^/]+)/services/tokenize-card");

    private final PortalServer server;
    private final SecureRandom random = new SecureRandom();

    private PortalPayments(PortalServer server) {
        this.server = server;
    }

    /** Adds the payment methods, the direct-debit pages and the gateways to the server. */
    static void register(PortalServer server) {
        PortalPayments payments = new PortalPayments(server);
        server.register("TenantPaymentParams", payments::paymentParams);
        server.register("TenantNextRentDue", payments::nextRentDue);
        server.register("TenantPay", payments::pay);
        server.register("TenantPayMethod", payments::payMethod);
        server.register("TenantRemovePayAccount", payments::removeAccount);
        server.register("TenantChangeFrequency", payments::changeFrequency);
        server.register("TenantChangeDue", payments::changeDue);
        server.httpServer().createContext("/api/TenantDDRequest", payments::ddPages);
        server.httpServer().createContext("/integrapay/", payments::integrapay);
        server.httpServer().createContext("/webdosh/", payments::webdosh);
    }

    /** An ApiError of that status whose error_description is the message. */
    private static PortalServer.ApiError refused(int status, String message) {
        return new PortalServer.ApiError(status, PortalServer.oauthError(status == 401 ? "invalid_token"
                : "invalid_request", message));
    }

    private static PortalServer.ApiError refused(String message) {
        return refused(400, message);
    }

    // ---- Store lookups ----

    /** The tenant's tenant_lease row of the property; an ERROR answer when there is none. */
    private JsonObject lease(JsonObject tenant, String propertyId) {
        List<JsonObject> leases = server.rows("tenant_lease", row -> num(row, "tenant_id") == id(tenant)
                && str(row, "property_id").equals(propertyId.trim()));
        if (leases.isEmpty()) {
            throw PortalServer.failure("You have no lease on property " + propertyId + ".");
        }
        return leases.get(0);
    }

    /** The tenant's active saved card or account matching the key's value, of the type if given. */
    private JsonObject account(JsonObject tenant, String key, String value, String accType) {
        List<JsonObject> accounts = server.rows("user_accounts", row -> num(row, "user_id") == id(tenant)
                && num(row, "state") == 1 && !value.trim().isEmpty() && str(row, key).equals(value.trim())
                && (accType == null || str(row, "acc_type").equals(accType)));
        if (accounts.isEmpty()) {
            throw refused("No saved card or bank account of yours matches " + value + ".");
        }
        return accounts.get(0);
    }

    private static boolean signed(JsonObject account) {
        String signed = str(account, "signed");
        return !signed.isEmpty() && !signed.startsWith("0000");
    }

    /** Makes the account the tenant's only default; updatePayMethod also makes its type the method. */
    private void makeDefault(JsonObject tenant, JsonObject account, boolean updatePayMethod) {
        for (JsonObject row : server.rows("user_accounts", row -> num(row, "user_id") == id(tenant))) {
            row.addProperty("selected", row == account ? "y" : "n");
        }
        if (updatePayMethod) {
            tenant.addProperty("payment_method", str(account, "acc_type").equals("B") ? "dd" : "cc");
        }
    }

    /** Lists the request in the tenant's payment_requests. */
    private static void keepRequest(JsonObject tenant, String method, JsonObject data) {
        array(tenant, "payment_requests").add(json("method", method, "data", data, "received", now()));
    }

    // ---- Rent arithmetic ----

    /** The tenant's own rent (tenant_rent when set, else the lease's) and its period in days. */
    private static double[] rentAndDays(JsonObject lease) {
        boolean own = amount(str(lease, "tenant_rent")).signum() > 0;
        String period = str(lease, own ? "tenant_period" : "period").toLowerCase().trim();
        return new double[]{amount(str(lease, own ? "tenant_rent" : "rent")).doubleValue(),
                PERIOD_DAYS.getOrDefault(period, 7.0)};
    }

    private static double dailyRent(JsonObject lease) {
        double[] rent = rentAndDays(lease);
        return rent[0] / rent[1];
    }

    private static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static LocalDate date(String text, String what) {
        try {
            return LocalDate.parse(text.trim().length() > 10 ? text.trim().substring(0, 10) : text.trim());
        } catch (DateTimeParseException e) {
            throw refused("The " + what + " \"" + text + "\" is not a date.");
        }
    }

    /** The day after the lease's paid-to date. */
    private static LocalDate nextDue(JsonObject lease) {
        return date(str(lease, "paidto_date"), "paid-to date").plusDays(1);
    }

    // ---- API methods ----

    /**
     * TenantPaymentParams: data {property_id}. The property's gateways, with endpoints on this
     * server, its allowed card types (the text of a JSON array) and the message for other cards.
     */
    private JsonObject paymentParams(HttpExchange exchange, JsonObject tenant) throws IOException {
        long propertyId = num(dataPart(readMultipart(exchange)), "property_id");
        JsonObject gateways = server.isTenantProperty(tenant, propertyId)
                ? server.findBy("payment_gateways", "property_id", String.valueOf(propertyId)) : null;
        if (gateways == null) {
            throw refused("Card payments are not set up for property " + propertyId + ".");
        }
        JsonObject answer = new JsonObject();
        if (gateways.has("integrapay")) {
            answer.add("integrapay", json("endpoint", server.url() + "integrapay/",
                    "business_key", str(gateways.getAsJsonObject("integrapay"), "business_key")));
        }
        if (gateways.has("webdosh")) {
            JsonObject webdosh = gateways.getAsJsonObject("webdosh");
            answer.add("webdosh", json("endpoint", server.url() + "webdosh/",
                    "merchant_id", str(webdosh, "merchant_id"), "secret", str(webdosh, "secret")));
        }
        answer.addProperty("allowed_cards", str(gateways, "allowed_cards"));
        answer.addProperty("notallowed_card_message", str(gateways, "notallowed_card_message"));
        return okData(answer);
    }

    /**
     * TenantNextRentDue: data {property_id, selected_due?}. next_due is the day after the paid-to
     * date and rent the tenant's rent for one period; with selected_due (not before next_due) rent
     * is what the days from next_due to selected_due cost.
     */
    private JsonObject nextRentDue(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        JsonObject lease = lease(tenant, str(data, "property_id"));
        LocalDate nextDue = nextDue(lease);
        JsonObject answer = json("next_due", nextDue.toString(), "due_date", str(lease, "due_date"),
                "rent", money(rentAndDays(lease)[0]));
        if (!str(data, "selected_due").trim().isEmpty()) {
            LocalDate selected = date(str(data, "selected_due"), "selected due date");
            if (selected.isBefore(nextDue)) {
                throw refused("The new due date can't be before " + nextDue + ".");
            }
            answer.addProperty("rent", money(dailyRent(lease) * (ChronoUnit.DAYS.between(nextDue, selected) + 1)));
            answer.addProperty("selected_due", selected.toString());
        }
        return okData(answer);
    }

    /** TenantPay: saveonly=y saves a tokenized card, else pays a charge. */
    private JsonObject pay(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        return str(data, "saveonly").equals("y") ? saveCard(tenant, data) : payCharge(tenant, data);
    }

    /**
     * Saves the card of the gateway tokens cctoken_itp and/or tmptoken_wds (each used once) as a
     * new card, or as the card cardid (whose cc_ref is ccref) when given; selected=y makes it the
     * default and updatepaymethod=y the card the payment method.
     */
    private JsonObject saveCard(JsonObject tenant, JsonObject data) {
        JsonObject card = null;
        if (!str(data, "cctoken_itp").isEmpty()) {
            card = takeToken(str(data, "cctoken_itp"), "integrapay");
        }
        if (!str(data, "tmptoken_wds").isEmpty()) {
            card = takeToken(str(data, "tmptoken_wds"), "webdosh_temporary");
        }
        if (card == null) {
            throw refused("The card has not been tokenized by a payment gateway.");
        }
        if (!str(card, "masked").equals(str(data, "cardno")) || str(data, "cardname").trim().isEmpty()) {
            throw refused("The card's number or name does not match the tokenized card.");
        }
        JsonObject account;
        if (!str(data, "cardid").trim().isEmpty()) {
            account = account(tenant, "id", str(data, "cardid"), "C");
            if (!str(account, "cc_ref").equals(str(data, "ccref"))) {
                throw refused("The card reference does not match card " + str(data, "cardid") + ".");
            }
        } else {
            account = newAccount(tenant, "C", "CC");
        }
        account.addProperty("card_name", str(data, "cardname").trim());
        account.addProperty("card_num", str(card, "masked"));
        account.addProperty("exp_month", str(card, "exp_month"));
        account.addProperty("exp_year", str(card, "exp_year"));
        account.addProperty("cc_error", "");
        if (str(data, "selected").equals("y")) {
            makeDefault(tenant, account, str(data, "updatepaymethod").equals("y"));
        }
        return ok("Card ending " + str(card, "masked").substring(12) + " saved");
    }

    /** A new active user_accounts row of the tenant, not the default, with a fresh cc_ref. */
    private JsonObject newAccount(JsonObject tenant, String accType, String refPrefix) {
        long id = server.nextId("user_accounts");
        JsonObject account = json("id", id, "user_id", id(tenant), "acc_type", accType, "state", 1, "signed", "",
                "card_name", "", "card_num", "", "exp_month", "", "exp_year", "",
                "cc_ref", refPrefix + "-" + id + "-" + hex(3), "cc_error", "", "selected", "n",
                "acc_name", "", "acc_no", "", "acc_bsb", "");
        server.table("user_accounts").add(account);
        return account;
    }

    /**
     * Pays amount (less bankcommission) on the tenant's open charge chref with the saved card or
     * signed bank account ccref: the charge is completed, a ledger row is added, and the lease's
     * paid-to date moves on by the days the payment covers.
     */
    private JsonObject payCharge(JsonObject tenant, JsonObject data) {
        JsonObject charge = server.findBy("payment_charges", "ref", str(data, "chref"));
        if (charge == null || num(charge, "from_ref") != id(tenant)) {
            throw refused("There is no charge " + str(data, "chref") + " of yours to pay.");
        }
        if (!List.of(0L, 1L, 4L, 6L).contains(num(charge, "status"))) {
            throw refused("The charge " + str(data, "chref") + " is already paid.");
        }
        JsonObject account = account(tenant, "cc_ref", str(data, "ccref"), str(data, "acc_type").equals("B") ? "B" : "C");
        if (str(account, "acc_type").equals("B") && !signed(account)) {
            throw refused("The bank account's direct debit request is not signed yet.");
        }
        BigDecimal commission = amount(str(data, "bankcommission"));
        BigDecimal rent = amount(str(data, "amount")).subtract(commission);
        if (rent.signum() <= 0) {
            throw refused("The amount to pay must be more than the bank charges.");
        }
        JsonObject lease = server.findBy("tenant_lease", "id", str(charge, "leaseid"));
        if (lease == null) {
            throw refused("The charge " + str(data, "chref") + " has no lease.");
        }
        String now = now();
        charge.addProperty("paidamount", rent);
        charge.addProperty("bankcommission", commission);
        charge.addProperty("status", 5);
        charge.addProperty("completed_date", now);
        charge.addProperty("payment_mode", str(account, "acc_type").equals("B") ? "dd" : "cc");
        charge.addProperty("acc_ref", str(account, "id"));
        // In this stub no gateway is asked to charge the card or bank account: the charge is
        // marked paid at once, and gateway_reference is a random TXN- value. A real payment's
        // reference comes from the gateway that processed it.
        charge.addProperty("gateway_reference", "TXN-" + hex(4));
        charge.addProperty("modified", now);

        LocalDate paidTo = nextDue(lease).minusDays(1).plusDays((long) Math.floor(rent.doubleValue() / dailyRent(lease) + 1e-9));
        BigDecimal owing = amount(str(lease, "due_amount")).subtract(rent).max(BigDecimal.ZERO);
        lease.addProperty("paidto_date", paidTo.toString());
        lease.addProperty("fullpaidto_date", paidTo.toString());
        lease.addProperty("due_date", paidTo.plusDays(1).toString());
        lease.addProperty("due_amount", owing);
        lease.addProperty("last_paid", LocalDate.now().toString());
        lease.addProperty("modified", now);

        String method = str(account, "acc_type").equals("B") ? "bank account " + str(account, "acc_no")
                : "card " + str(account, "card_num");
        server.table("ledgers").add(json("id", server.nextId("ledgers"), "property_id", num(charge, "property_id"),
                "created", now, "description", "Payment by " + method, "amount", rent, "balance", owing));
        return ok("Paid $" + rent.setScale(2, RoundingMode.HALF_UP) + ", rent paid to " + paidTo);
    }

    /** TenantPayMethod: data {ccref, paymethod "CC"/"DD"} makes that card or signed account the default. */
    private JsonObject payMethod(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        String method = str(data, "paymethod");
        if (!method.equals("CC") && !method.equals("DD")) {
            throw refused("The payment method must be CC or DD.");
        }
        JsonObject account = account(tenant, "cc_ref", str(data, "ccref"), method.equals("DD") ? "B" : "C");
        if (method.equals("DD") && !signed(account)) {
            throw refused("The bank account's direct debit request is not signed yet.");
        }
        makeDefault(tenant, account, true);
        keepRequest(tenant, "TenantPayMethod", data);
        return ok("Default payment method changed");
    }

    /** TenantRemovePayAccount: data {cardid} removes that card or account unless it is the default. */
    private JsonObject removeAccount(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        JsonObject account = account(tenant, "id", str(data, "cardid"), null);
        if (str(account, "selected").equals("y")) {
            throw refused("This is your default payment method. Set another one as default before removing it.");
        }
        account.addProperty("state", 0);
        keepRequest(tenant, "TenantRemovePayAccount", data);
        return ok("Removed");
    }

    /**
     * TenantChangeFrequency: data {propid, period}. The lease's tenant_period becomes the period
     * and tenant_rent the same daily rent over it.
     */
    private JsonObject changeFrequency(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        JsonObject lease = lease(tenant, str(data, "propid"));
        String period = str(data, "period").toLowerCase().trim();
        if (!PERIOD_DAYS.containsKey(period)) {
            throw refused("\"" + str(data, "period") + "\" is not a payment frequency.");
        }
        double daily = dailyRent(lease);
        lease.addProperty("tenant_rent", new BigDecimal(money(daily * PERIOD_DAYS.get(period))));
        lease.addProperty("tenant_period", Character.toUpperCase(period.charAt(0)) + period.substring(1));
        lease.addProperty("modified", now());
        keepRequest(tenant, "TenantChangeFrequency", data);
        return ok("Frequency change requested");
    }

    /** TenantChangeDue: data {property_id, requested_due}, not before the next due date, is kept on the lease. */
    private JsonObject changeDue(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        JsonObject lease = lease(tenant, str(data, "property_id"));
        LocalDate requested = date(str(data, "requested_due"), "requested due date");
        if (requested.isBefore(nextDue(lease))) {
            throw refused("The new due date can't be before " + nextDue(lease) + ".");
        }
        lease.addProperty("requestdue_date", requested.toString());
        lease.addProperty("modified", now());
        keepRequest(tenant, "TenantChangeDue", data);
        return ok("Due date change requested");
    }

    // ---- The direct-debit request pages ----

    /**
     * POST TenantDDRequest (the app's form: access_token, accname, bsb, accno, property_id,
     * selected, updatepaymethod, cardid, ccref) keeps the account as an unregistered
     * user_accounts row (or updates the unregistered account cardid) and answers the request to
     * sign; POST TenantDDRequestSign (key) signs it and redirects to TenantDDRequestDone.
     */
    private void ddPages(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (server.store()) {
                if (path.equals("/api/TenantDDRequestDone")) {
                    page(exchange, 200, "Direct debit request signed",
                            "<p>Thank you. Your bank account is registered for direct debit.</p>");
                } else if (path.equals("/api/TenantDDRequestSign")) {
                    sign(exchange, form(exchange));
                } else if (path.equals("/api/TenantDDRequest")) {
                    ddRequest(exchange, form(exchange));
                } else {
                    page(exchange, 404, "Not found", "");
                }
            }
        } catch (PortalServer.ApiError e) {
            page(exchange, e.status, "Direct debit request", "<p>" + html(str(e.body, "error_description")) + "</p>");
        } finally {
            exchange.close();
        }
    }

    private void ddRequest(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject tenant = server.tokenTenant(form.getOrDefault("access_token", ""));
        if (tenant == null) {
            throw refused(401, "Your session has expired. Please log in again.");
        }
        String propertyId = form.getOrDefault("property_id", "");
        if (!server.isTenantProperty(tenant, PortalServer.toLong(propertyId))) {
            throw refused("Property " + propertyId + " is not one of your properties.");
        }
        String name = form.getOrDefault("accname", "").trim();
        String bsb = form.getOrDefault("bsb", "").replace("-", "").trim();
        String number = form.getOrDefault("accno", "").replace("-", "").trim();
        if (name.isEmpty() || !bsb.matches("[0-9]{6}") || !number.matches("[0-9]{6,10}")) {
            throw refused("A bank account needs its name, a BSB of 6 digits and a number of 6 to 10 digits.");
        }
        JsonObject account;
        String cardId = form.getOrDefault("cardid", "").trim();
        if (cardId.isEmpty()) {
            account = newAccount(tenant, "B", "DD");
        } else {
            account = account(tenant, "id", cardId, "B");
            if (signed(account) || !str(account, "cc_ref").equals(form.getOrDefault("ccref", ""))) {
                throw refused("Bank account " + cardId + " is registered already or its reference does not match.");
            }
        }
        account.addProperty("acc_name", name);
        account.addProperty("acc_bsb", bsb.substring(0, 3) + "-" + bsb.substring(3));
        account.addProperty("acc_no", "xxxx" + number.substring(number.length() - 4));
        String key = hex(16);
        server.table("dd_requests").add(json("key", key, "tenant_id", id(tenant), "account_id", num(account, "id"),
                "selected", form.getOrDefault("selected", ""), "updatepaymethod", form.getOrDefault("updatepaymethod", ""),
                "created", now()));
        page(exchange, 200, "Direct debit request",
                "<p>I ask the property manager's payment service to debit rent and its bank charges from this account:</p>"
                        + "<p>Account name: " + html(name) + "<br>BSB: " + html(str(account, "acc_bsb"))
                        + "<br>Account number: " + html(number) + "</p>"
                        + "<form method=\"post\" action=\"TenantDDRequestSign\">"
                        + "<input type=\"hidden\" name=\"key\" value=\"" + key + "\">"
                        + "<button type=\"submit\">Sign</button></form>");
    }

    private void sign(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject request = server.findBy("dd_requests", "key", form.getOrDefault("key", ""));
        JsonObject tenant = request == null ? null : server.tenant(num(request, "tenant_id"));
        if (tenant == null) {
            throw refused("This direct debit request is signed already or unknown.");
        }
        server.table("dd_requests").remove(request);
        JsonObject account = server.findBy("user_accounts", "id", str(request, "account_id"));
        account.addProperty("signed", now());
        if (str(request, "selected").equals("y")) {
            makeDefault(tenant, account, str(request, "updatepaymethod").equals("y"));
        }
        exchange.getResponseHeaders().set("Location", "TenantDDRequestDone?account=" + str(account, "id"));
        exchange.sendResponseHeaders(303, -1);
    }

    /** The fields of the form-encoded body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty()) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        PortalServer.send(exchange, status, "text/html; charset=utf-8", bytes);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- The gateways ----

    /**
     * IntegraPay: POST businesses/<business_key>/services/tokenize-card with {"Card":
     * {CardholderName, CardNumber, ExpiryMonth, ExpiryYear, Ccv}} answers {"token"} for a good card
     * of a known business.
     */
    private void integrapay(HttpExchange exchange) throws IOException {
        gateway(exchange, () -> {
            Matcher matcher = TOKENIZE.matcher(exchange.getRequestURI().getPath());
            if (!matcher.matches()) {
                throw refused(404, "Unknown IntegraPay service " + exchange.getRequestURI().getPath());
            }
            String key = matcher.group(1);
            if (server.rows("payment_gateways", row -> row.has("integrapay")
                    && str(row.getAsJsonObject("integrapay"), "business_key").equals(key)).isEmpty()) {
                throw refused(401, "Unknown business " + key + ".");
            }
            JsonObject card = body(exchange).getAsJsonObject("Card");
            card = card == null ? new JsonObject() : card;
            return json("token", issue("integrapay", checkedCard(str(card, "CardNumber"), str(card, "CardholderName"),
                    str(card, "ExpiryMonth"), str(card, "ExpiryYear"), str(card, "Ccv"))));
        });
    }

    /**
     * WebDosh: POST post2/access_token with {merchant_id, currency "AUD", security = SHA-512 hex of
     * merchant_id + "AUD" + secret} answers an access token; POST post2/temporary_token/create with
     * {temporary_access (a live access token), card_number, card_holder, card_verification_code,
     * card_expiry_month, card_expiry_year, payment_method} answers a temporary token of the card.
     */
    private void webdosh(HttpExchange exchange) throws IOException {
        gateway(exchange, () -> {
            String path = exchange.getRequestURI().getPath();
            JsonObject body = body(exchange);
            String token;
            if (path.equals("/webdosh/post2/access_token")) {
                String merchant = str(body, "merchant_id");
                List<JsonObject> found = server.rows("payment_gateways", row -> row.has("webdosh")
                        && str(row.getAsJsonObject("webdosh"), "merchant_id").equals(merchant));
                if (found.isEmpty() || !str(body, "currency").equals("AUD") || !str(body, "security").equalsIgnoreCase(
                        sha512(merchant + "AUD" + str(found.get(0).getAsJsonObject("webdosh"), "secret")))) {
                    throw refused(401, "The merchant, currency or security hash is not valid.");
                }
                token = issue("webdosh_access", null);
                return json("result", json("response", "success"), "access_token", token, "token_expires", expiry());
            } else if (path.equals("/webdosh/post2/temporary_token/create")) {
                if (liveToken(str(body, "temporary_access"), "webdosh_access") == null) {
                    throw refused(401, "The access token is not valid or has expired.");
                }
                token = issue("webdosh_temporary", checkedCard(str(body, "card_number"), str(body, "card_holder"),
                        str(body, "card_expiry_month"), str(body, "card_expiry_year"), str(body, "card_verification_code")));
                return json("result", json("response", "success"), "temporary_token", token, "token_expires", expiry());
            }
            throw refused(404, "Unknown WebDosh service " + path);
        });
    }

    /** A gateway's answer. */
    private interface GatewayCall {
        JsonObject answer() throws IOException;
    }

    /** Runs a gateway call on the store and answers it; a refusal also carries result.response "error". */
    private void gateway(HttpExchange exchange, GatewayCall call) throws IOException {
        try {
            JsonObject answer;
            synchronized (server.store()) {
                answer = call.answer();
            }
            PortalServer.answer(exchange, 200, answer);
        } catch (PortalServer.ApiError e) {
            e.body.add("result", json("response", "error", "message", str(e.body, "error_description")));
            PortalServer.answer(exchange, e.status, e.body);
        } finally {
            exchange.close();
        }
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        JsonObject body = PortalServer.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body == null) {
            throw refused("The body is not a JSON object.");
        }
        return body;
    }

    /**
     * The card as a gateway keeps it {masked, exp_month, exp_year}, when the holder is named, the
     * number passes the Luhn check, the expiry is not past and the CVV has 3 or 4 digits.
     */
    private static JsonObject checkedCard(String number, String holder, String month, String year, String cvv) {
        if (holder.trim().isEmpty()) {
            throw refused("The card holder's name is missing.");
        }
        if (!luhn(number)) {
            throw refused("The card number is not valid.");
        }
        YearMonth expiry;
        try {
            expiry = YearMonth.of(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()));
        } catch (RuntimeException e) {
            throw refused("The card's expiry month or year is not valid.");
        }
        if (expiry.isBefore(YearMonth.now())) {
            throw refused("The card has expired.");
        }
        if (!cvv.matches("[0-9]{3,4}")) {
            throw refused("The card's security code is not valid.");
        }
        return json("masked", number.substring(0, 6) + "xxxxxx" + number.substring(12),
                "exp_month", String.format("%02d", expiry.getMonthValue()), "exp_year", String.valueOf(expiry.getYear()));
    }

    /** Whether the text is 13 to 19 digits that pass the Luhn check. */
    static boolean luhn(String number) {
        if (!number.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    /** A new token of that kind, live for TOKEN_MINUTES, for the card (or none). */
    private String issue(String kind, JsonObject card) {
        String token = hex(20);
        JsonObject row = json("token", token, "kind", kind, "expires", System.currentTimeMillis() + TOKEN_MINUTES * 60_000L,
                "used", "n");
        if (card != null) {
            row.add("card", card);
        }
        server.table("gateway_tokens").add(row);
        return token;
    }

    private static String expiry() {
        return LocalDateTime.now().plusMinutes(TOKEN_MINUTES).format(PortalServer.TIME);
    }

    /** The unused, unexpired token of that kind, or null. */
    private JsonObject liveToken(String token, String kind) {
        JsonObject row = token.isEmpty() ? null : server.findBy("gateway_tokens", "token", token);
        return row != null && str(row, "kind").equals(kind) && str(row, "used").equals("n")
                && num(row, "expires") > System.currentTimeMillis() ? row : null;
    }

    /** The card of a live card token, which is used up; refused when there is none. */
    private JsonObject takeToken(String token, String kind) {
        JsonObject row = liveToken(token, kind);
        if (row == null) {
            throw refused("The card token is not valid, has expired or was used already.");
        }
        row.addProperty("used", "y");
        return row.getAsJsonObject("card");
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String sha512(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
