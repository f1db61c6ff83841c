/*
 * JUnit tests that drive the mobile bill plug-ins through a FormView over a seeded StubStore and
 * check model values and the view's record (shown forms, refreshed views, tips, returned data,
 * filters). Before each test the store, caches and request context are reset, and a no-auto-map
 * bill with primary key 5 is seeded. Tests open that bill or a new one with page() and fire
 * clicks, child-form closes, value changes and row clicks. Some tests call seed again to add their
 * own tables to the seeded data.
 */
package kd.fi.er.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.StubStore;
import kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap.ErNoAutoMapMobPlugin;
import kd.fi.er.formplugin.mobile.SpecialBillReimburseMobPlugin;
import kd.fi.er.formplugin.mobile.SwitchApplierBySelectRangeMobPlugin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MobileFormsTest {

    /**
     * Form id that page() opens; it matches the seeded table, so a primary key of 5 loads the
     * seeded bill.
     */
    private static final String PAGE = "er_noautomapinvoice_mob";

    @BeforeEach
    void setUp() {
        // Resetting the store and caches before seeding keeps data from a previous test out of
        // this one.
        StubStore.reset();
        CacheFactory.clearAll();
        RequestContext.reset(1001L);
        // Bill 5 has two expense rows (106 and 20), two invoice rows (offsets 6 and 1) and item
        // rows 51 and 52, linked to invoices 41 and 42 through invoiceheadentryid.
        seed("{'er_invoicecloudprovider': [{'enable': '1', 'status': 'C'}],"
                + "'er_noautomapinvoice_mob': [{'id': 5, 'needsuppleinvoice': '1',"
                + " 'expenseentryentity': [{'id': 31, 'expenseamount': 106}, {'id': 32, 'expenseamount': 20}],"
                + " 'invoiceentry': [{'id': 41, 'offsetamount': 6}, {'id': 42, 'offsetamount': 1}],"
                + " 'invoiceitementry': [{'id': 51, 'invoiceheadentryid': 41}, {'id': 52, 'invoiceheadentryid': 42}]}]}");
    }

    @Test
    void importFromTheInvoiceChooser() {
        // A new bill, so its grids start without the seeded rows.
        FormView view = page(null);
        view.click("relateimportlabelap");
        // Two invoices, 106 and 30, come back from the chooser; the first carries one item line.
        view.closeChild(JSON.parseArray("[{'invoiceType': '1', 'invoiceNo': 'N1', 'invoiceDate': '2024-03-01', 'totalAmount': 106, 'taxRate': 0.06,"
                + " 'buyerTaxNo': 'T1', 'passengerName': 'Lin', 'items': [{'goodsName': 'room', 'goodsCode': '3070401', 'amount': 100, 'taxAmount': 6}]},"
                + " {'invoiceType': '1', 'invoiceNo': 'N2', 'totalAmount': 30}]"));

        JSONObject record = view.record();
        // The chooser was opened with close-callback action id "no_automap_invoice", which
        // closedCallBack compares before importing.
        assertEquals("no_automap_invoice", record.getJSONArray("shownForms").getJSONObject(0).getString("actionId"));
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("invoiceentry"));
        assertEquals("0", model.getValue("ismapexpense", 0));
        assertEquals("T1|Lin|3070401", model.getValue("buyertaxno", 0) + "|" + model.getValue("passengername", 0) + "|" + model.getValue("goodscode", 0));
        // The item row refers to its invoice row by that row's primary key.
        assertEquals(model.getEntryEntity("invoiceentry").get(0).getPkValue(), model.getValue("invoiceheadentryid", 0));
        // Two invoices in total, 106 + 30 = 136.
        assertEquals("发票2张，合计136", model.getValue("invoicelabel"));
        assertTrue(record.getJSONArray("updateViews").contains("invoicelabel"));
    }

    /** The company's invoice-cloud settings (offset taxpayer, non-deductible tax imported) bring the tax onto the row. */
    @Test
    void importTakesTaxByTheCompanysInvoiceSettings() {
        // Company 300's invoice-cloud settings are enabled, with deductibleoftaxpayer "1" and
        // nonoffsetimporttaxamout "1".
        seed("{'er_bd_kdinvoicecloudcfg': [{'org': 300, 'enable': true, 'firmname': 'B', 'deductibleoftaxpayer': '1',"
                + " 'nonoffsetcomputoutaount': '0', 'nonoffsetimporttaxamout': '1'}], 'bos_org': [{'id': 300}]}");
        FormView view = page(null);
        // Set before the import, because closedCallBack reads costcompany to load the invoice
        // settings.
        view.getModel().setValue("costcompany", 300L);
        view.click("relateimportlabelap");
        view.closeChild(JSON.parseArray("[{'invoiceType': '1', 'invoiceNo': 'N1', 'totalAmount': 318, 'taxRate': 0.06, 'taxAmount': 18}]"));

        IDataModel model = view.getModel();
        // The rate arrives as 0.06 and is expected on the row as 6. compareTo ignores scale.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("taxrate_invoice", 0)));
        assertEquals(0, new BigDecimal("18").compareTo((BigDecimal) model.getValue("taxamount_invoice", 0)));
    }

    @Test
    void relateExpenseRowsAndInvoiceRows() {
        FormView empty = page(null);
        empty.click("relatelabelap");
        // A new bill has no expense rows, so relating stops with a tip asking for expense rows
        // first.
        assertEquals(Arrays.asList("请先添加费用明细。"), empty.record().get("tips"));

        FormView view = page(5L);
        // The third expense row is added without an id; the assertion below expects the click to
        // give it a non-zero primary key.
        view.getModel().createNewEntryRow("expenseentryentity");
        view.click("relatelabelap");
        assertNotEquals(0L, view.getModel().getEntryEntity("expenseentryentity").get(2).getPkValue());
        assertEquals("Floating", view.record().getJSONArray("shownForms").getJSONObject(0).getString("showType"));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("expenseentryentity", Arrays.asList(32L));
        chosen.put("invoiceentry", Arrays.asList(41L));
        // Expense 32 and invoice 41 are chosen. This adds relation row 0 (32, 41) and marks
        // invoice row 0. Item row 0 (invoice 41) gets 32, and item row 1 (invoice 42) keeps 0.
        view.closeChild(chosen);
        IDataModel model = view.getModel();
        assertEquals(32L, model.getValue("expenseentryid", 0));
        assertEquals(41L, model.getValue("invoiceentryid", 0));
        assertEquals(32L, model.getValue("itementryid", 0));
        assertEquals(0L, model.getValue("itementryid", 1));
        assertEquals("1", model.getValue("ismapexpense", 0));
    }

    @Test
    void taxChangeRecalculatesOffsetAndAutomapResetsSupplement() {
        FormView view = page(5L);
        // The offset of expense row 1 is expected to follow its new tax, 12.5.
        view.setValue("taxamount", new BigDecimal("12.5"), 1);
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) view.getModel().getValue("expenseoffsetamount", 1)));
        // Row index -1 targets a header field. Turning on automapinvoice is expected to turn the
        // seeded needsuppleinvoice from "1" to "0".
        view.setValue("automapinvoice", true, -1);
        assertEquals("0", view.getModel().getValue("needsuppleinvoice"));
    }

    @Test
    void specialBillFromTheAmountQueryReport() {
        Map<String, Object> params = new HashMap<>();
        params.put("source", "amountQueryReport");
        params.put("expenseitem", "travel");
        params.put("amount", new BigDecimal("800"));
        // The custom params mark the bill as opened from the amount query report, so the first
        // expense row takes travel and 800, and the total becomes 800.
        FormView view = FormView.open("er_specialreimbursebill_mob", new SpecialBillReimburseMobPlugin(), null, null, params);
        assertEquals(1, view.getModel().getEntryRowCount("expenseentryentity"));
        assertEquals("travel", view.getModel().getValue("expenseitem", 0));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) view.getModel().getValue("totalexpenseamount")));
    }

    @Test
    void switchApplierWithinTheOrgRange() {
        // Org 200 is a child of company 100, and org 300 is outside it. User 7's post 71 is clerk
        // in dept 200, and post 72 has no dept.
        seed("{'bos_org': [{'id': 100, 'iscompany': true}, {'id': 200, 'parent': 100}, {'id': 300}],"
                + "'bos_user': [{'id': 7, 'entryentity': [{'id': 71, 'dpt': 200, 'position': 'clerk'}, {'id': 72}]}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("org", 100L);
        params.put("billtype", "er_dailyreimbursebill");
        FormView view = FormView.open("bos_user", new SwitchApplierBySelectRangeMobPlugin(), null, null, params);
        view.setFilter();
        assertTrue(view.record().getString("filters").contains("entryentity.dpt in"));
        // Clicking post 71 returns applier 7, company 100, dept 200 and position clerk, then
        // closes the form. The TreeMap sorts the keys so the JSON string can be compared.
        view.rowClick(71L);
        JSONObject record = view.record();
        assertEquals("{\"applier\":7,\"company\":100,\"dept\":200,\"position\":\"clerk\"}",
                JSON.toJSONString(new java.util.TreeMap<>(record.getJSONObject("returnedData"))));
        assertTrue(record.getBooleanValue("closed"));
        // Post 72 has no department, so the click is expected to fail.
        assertThrows(KDBizException.class, () -> view.rowClick(72L));
    }

    /**
     * Null opens a new bill, and 5 loads the seeded one; both open under an er_dailyreimbursebill
     * parent.
     */
    private static FormView page(Long pk) {
        return FormView.open(PAGE, new ErNoAutoMapMobPlugin(), FormView.open("er_dailyreimbursebill"), pk, null);
    }

    /**
     * fastjson accepts the single-quoted JSON used in these seeds.
     */
    private static void seed(String json) {
        StubStore.seed(JSON.parseObject(json));
    }
}
