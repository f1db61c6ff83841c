/*
 * Tests invoice import, the choice of invoice cloud configuration, the attachment upgrade task,
 * invoice type combos, the extension facade and cache helpers, working against a seeded in-memory
 * store and a supplier server. setUp starts the server with three clients and seeds an org tree,
 * the service URL and four invoice types. Helpers build invoices with fixed amounts (total 106,
 * rate 0.06, tax 6), configuration rows and pending bills. clientsQueried reads back which client
 * ids the server saw, in order, so configuration tests can assert which configuration was chosen.
 */
package kd.fi.er.business.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.LocalScheduleManager;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.task.TInvoiceAttachUpgradeTask;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import stub.suppliers.SupplierServer;

class InvoiceCloudTest {

    /**
     * Package prefix of the provider service interfaces and of their std implementations, as
     * registered by seedProvider.
     */
    private static final String STD = "kd.fi.er.business.invoicecloud.provider.service.";

    /**
     * Built without a resource, so before each test it only resets the store, caches and context;
     * setUp starts the server itself.
     */
    @RegisterExtension
    final StandIns standIns = new StandIns();

    private SupplierServer server;

    @BeforeEach
    void setUp() throws Exception {
        // Attachments are keyed by bill number: c100 holds one for B2, c200 holds two for B1 and
        // one for B4, and c7 holds none. The attachment counts asserted below depend on this
        // split.
        server = standIns.start(JSON.parseObject("{'invoicecloud': {'clients': ["
                + "{'client_id': 'c100', 'client_secret': 's100', 'attachments': {'B2': [{'attachNo': 'A2', 'gatherTime': '2024-03-01 10:00:00'}]}},"
                + "{'client_id': 'c200', 'client_secret': 's200', 'attachments': {'B1': [{'attachNo': 'A1'}, {'attachNo': 'A1b', 'remark': 'r'}],"
                + " 'B4': [{'attachNo': 'A4'}]}}, {'client_id': 'c7', 'client_secret': 's7'}]}}"));
        // Org 200 sits under 100 and 100 under 1, which the group-mode configuration choice walks.
        // Types 1 and 9 are e-invoices, and only 9 is disabled.
        seed("{'bos_org': [{'id': 1}, {'id': 100, 'parent': 1}, {'id': 200, 'parent': 100}],"
                + "'er_stdconfig': [{'key': 'invoicecloud_url', 'value': '" + server.url("invoicecloud") + "'}],"
                + "'er_invoicetype': [{'number': '0', 'enable': '1'}, {'number': '1', 'name': 'e', 'enable': '1', 'iseinvoice': '1'},"
                + " {'number': '2', 'name': 's', 'enable': '1'}, {'number': '9', 'enable': '0', 'iseinvoice': '1'}]}");
    }

    @Test
    void importSortsNumbersLinksAndRunsProviderHooks() {
        seedProvider("1");
        // Bill 5 already holds N2 with upload sequence 2 and offset amount 1.5, so the imported N1
        // (sequence 1) and N3 (sequence 3) must be placed around it.
        seed("{'er_dailyreimbursebill': [{'id': 5, 'invoiceentry': [{'id': 70, 'invoiceno': 'N2', 'uploadseq': 2, 'offsetamount': 1.5}]}]}");
        FormView view = FormView.open("er_dailyreimbursebill", null, null, 5L, null);
        InvoiceEntryBO first = invoice("N1", "2024-03-01", true, "6", item(true), item(false));
        first.setUploadSeq(1L);
        InvoiceEntryBO third = invoice("N3", "2024-03-05", false, "0", item(false));
        third.setUploadSeq(3L);
        InvoiceContext context = context(view, false, first, third);
        new CreateInvoiceEntryServiceImpl(context, view.getModel()).process();

        DynamicObjectCollection heads = view.getModel().getEntryEntity("invoiceentry");
        assertEquals("[N1, N2, N3]", heads.stream().map(h -> h.getString("invoiceno")).collect(Collectors.toList()).toString());
        assertEquals("[1, 2, 3]", heads.stream().map(h -> h.getInt("seq")).collect(Collectors.toList()).toString());
        DynamicObjectCollection items = view.getModel().getEntryEntity("invoiceitementry");
        // N1 brings two items and N3 one, and N2 has none, so there are three items. The
        // assertions show item 1 linked to N1's head and item 2 to N3's.
        assertEquals(3, items.size());
        assertEquals(heads.get(0).getPkValue(), items.get(1).get("invoiceheadentryid"));
        assertEquals(heads.get(2).getPkValue(), items.get(2).get("invoiceheadentryid"));
        assertTrue(items.get(0).getBoolean("invoiceitemoffset"));
        // 7.5 is the existing 1.5 plus the 6 offset amount of N1; N3 adds 0.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) view.getModel().getValue("invoiceoffsetamount")));
        assertEquals(10, view.record().getJSONArray("tips").size());
    }

    @Test
    void noEnabledProviderAbortsTheImport() {
        seedProvider("0");
        FormView view = FormView.open("er_dailyreimbursebill");
        InvoiceContext context = context(view, false, invoice("N1", "2024-03-01", false, "0"));
        // With the provider seeded as disabled, process() throws a KDBizException; the message is
        // only checked for containing "0".
        KDBizException e = assertThrows(KDBizException.class, () -> new CreateInvoiceEntryServiceImpl(context, view.getModel()).process());
        assertTrue(e.getMessage().contains("0"), e.getMessage());
    }

    @Test
    void groupModeChoosesTheMainConfigAndReadsItAgainFromTheCache() {
        // Config 11 is created by org 100 and uses client c100; config 12 is created by root org 1
        // and uses client c7. A query for org 200 goes to c7, which holds nothing for B1, so the
        // result is 0.
        seed("{'er_bd_kdinvoicecloudcfgct': [" + cfg(11, 100, "5", "2024-01-01", "c100") + "," + cfg(12, 1, "7", "2024-02-01", "c7") + "]}");
        assertEquals(0, APIHelper.queryInvoiceAttach("er_dailyreimbursebill", 1L, "B1", 200L).size());
        // Config 13, created by org 200 itself, is seeded now, but the choice already cached still
        // sends this query to c7.
        seed("{'er_bd_kdinvoicecloudcfgct': [" + cfg(13, 200, "5", "2023-01-01", "c200") + "]}");
        assertEquals(0, APIHelper.queryInvoiceAttach("er_dailyreimbursebill", 1L, "B1", 200L).size());
        // Clearing the caches forces a new choice: c200 is chosen, and it holds the two B1
        // attachments.
        CacheFactory.clearAll();
        assertEquals(2, APIHelper.queryInvoiceAttach("er_dailyreimbursebill", 1L, "B1", 200L).size());
        assertEquals("[c7, c7, c200]", clientsQueried());
    }

    @Test
    void configChoiceRanksCreatorThenSharedThenNewestAndOrgModeWithoutGroupConfigs() {
        seed("{'er_bd_kdinvoicecloudcfg': [{'org': 100, 'enable': true, 'client_id': 'c100', 'client_secret': 's100', 'firmname': 'A'}]}");
        // With no group configuration, the org's own er_bd_kdinvoicecloudcfg row (c100) is used,
        // and c100 holds one attachment for B2.
        assertEquals(1, APIHelper.queryInvoiceAttach("er_dailyreimbursebill", 2L, "B2", 100L).size());
        // Configs 11 and 12 are both created by org 1, and 12 is newer; config 13 is created by
        // org 100 and is the oldest.
        seed("{'er_bd_kdinvoicecloudcfgct': [" + cfg(11, 1, "5", "2024-01-01", "c7") + "," + cfg(12, 1, "5", "2024-02-01", "c100") + ","
                + cfg(13, 100, "5", "2023-01-01", "c200") + "]}");
        CacheFactory.clearAll();
        APIHelper.queryInvoiceAttach("er_dailyreimbursebill", 2L, "B2", 200L);
        APIHelper.queryInvoiceAttach("er_dailyreimbursebill", 2L, "B2", 100L);
        // The first c100 is the org-mode query. For org 200 the newer root config 12 (c100) wins,
        // and for org 100 its own config 13 (c200) wins even though it is oldest.
        assertEquals("[c100, c100, c200]", clientsQueried());
    }

    @Test
    void attachmentUpgradeFlagsBillsRunsAgainAndDisablesTheSchedule() {
        // Both bills charge cost company 200, whose org configuration points at c200.
        seed("{'er_bd_kdinvoicecloudcfg': [{'org': 200, 'enable': true, 'client_id': 'c200', 'client_secret': 's200', 'firmname': 'A1'}],"
                + "'T_ER_INVATTACHHB': [" + bill(1, "B1") + "," + bill(3, "B3") + "]}");
        TInvoiceAttachUpgradeTask task = new TInvoiceAttachUpgradeTask();
        task.execute(RequestContext.get(), new HashMap<>());
        // Later seeds add rows to a table already seeded: the dump below lists the three bills 1,
        // 3 and 4.
        seed("{'T_ER_INVATTACHHB': [" + bill(4, "B4") + "]}");
        task.execute(RequestContext.get(), new HashMap<>());
        // The second run still leaves the schedule enabled; only the third run puts the asserted
        // schedule id on the disabled list.
        assertTrue(LocalScheduleManager.getDisabledSchedules().isEmpty());
        task.execute(RequestContext.get(), new HashMap<>());

        // Statuses follow bill order 1, 3, 4: B1 and B4 have attachments at c200 and end as "1",
        // while B3 has none and ends as "2".
        assertEquals("[1, 2, 1]", StubStore.dump("T_ER_INVATTACHHB").stream().map(r -> ((JSONObject) r).getString("fisupgrade"))
                .collect(Collectors.toList()).toString());
        JSONArray attachments = StubStore.dump("t_er_invoiceattachinfo");
        // Two attachment rows come from B1 and one from B4.
        assertEquals(3, attachments.size());
        assertEquals(Arrays.asList("3BIE3=A/UN90"), LocalScheduleManager.getDisabledSchedules());
    }

    /** Over more than one page: the second page is read after the first has left the pending filter. */
    @Test
    void attachmentUpgradeReachesEveryPageInOneRun() {
        StringBuilder bills = new StringBuilder(bill(10, "P10"));
        // Ids 10 through 2010 give 2001 pending bills, and none of their numbers has attachments
        // at c200.
        for (int id = 11; id <= 2010; id++) {
            bills.append(',').append(bill(id, "P" + id));
        }
        seed("{'er_bd_kdinvoicecloudcfg': [{'org': 200, 'enable': true, 'client_id': 'c200', 'client_secret': 's200', 'firmname': 'A1'}],"
                + "'T_ER_INVATTACHHB': [" + bills + "]}");

        new TInvoiceAttachUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(0, StubStore.dump("T_ER_INVATTACHHB").stream().filter(r -> "0".equals(((JSONObject) r).getString("fisupgrade"))).count());
    }

    @Test
    void invoiceTypeCombosOnFormAndListFilter() {
        FormView view = FormView.open("er_dailyreimbursebill");
        InvoiceTypeComboBoxUtil.constructFormInvoiceTypeComboBox(view.getModel(), view);
        // Of the four seeded types only 1 and 2 show on the form combo.
        assertEquals("[1, 2]", view.record().getJSONObject("comboItems").getString("invoicetype").replace("\"", ""));
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName("invoiceentry.invoicetype");
        List<FilterColumn> columns = Arrays.asList(column);
        InvoiceTypeComboBoxUtil.constructListFilterInvoiceTypeComboBox(null, new ListView("er_dailyreimbursebill", null, null, null), columns);
        assertEquals("1", ((ComboItem) column.getComboItems().get(0)).getValue());
        // Types 1 and 9 are e-invoices, but only the enabled 1 is loaded.
        assertEquals("[1]", InvoiceTypeComboBoxUtil.loadEInvoiceTypes().toString());
        FormView other = FormView.open("er_stdconfig");
        InvoiceTypeComboBoxUtil.constructFormInvoiceTypeComboBox(other.getModel(), other);
        // On a form of another entity, the call records one error in the view instead of throwing.
        assertEquals(1, other.record().getJSONArray("errors").size());
    }

    @Test
    void extensionServiceByConfiguration() {
        // The configured class name is StringBuilder, so append("12.5") on the created instance
        // gives text "12.5".
        seed("{'er_stdconfig': [{'key': 'ext.service.er.payamountCalc', 'value': 'java.lang.StringBuilder'}]}");
        ErExpandServiceFacade facade = ErExpandServiceFacade.get();
        Object result = facade.invokeExtService(ErExpandServiceFacade.SERVICE_PAYAMOUNT_CALC, "append", new Object[]{"12.5"}, new Class<?>[]{String.class});
        assertEquals("12.5", result.toString());
        // A service with no configuration and a method name that does not exist both make the
        // facade return "-1".
        assertEquals("-1", facade.invokeExtService(ErExpandServiceFacade.SERVICE_AMOUNT_CONTROL, "amountControl", new Object[0], new Class<?>[0]));
        assertEquals("-1", facade.invokeExtService(ErExpandServiceFacade.SERVICE_PAYAMOUNT_CALC, "noSuchMethod", new Object[0], new Class<?>[0]));
    }

    @Test
    void cacheHelpers() {
        ErCacheUtils.put("r", "k", "v");
        assertEquals("v", ErCacheUtils.get("r", "k", String.class));
        ErCacheUtils.remove("r", "k");
        assertNull(ErCacheUtils.get("r", "k", String.class));
        FormView view = FormView.open("er_stdconfig");
        ErCacheUtils.putValueToPageCache(view.getPageCache(), "n", Arrays.asList(1, 2));
        // The page cache returns the list as JSON text, so reading it as JSONArray gives "[1,2]".
        assertEquals("[1,2]", ErCacheUtils.getValueFromPageCache(view.getPageCache(), "n", JSONArray.class).toJSONString());
        ErCacheUtils.removeInPage(view.getPageCache(), "n");
        assertNull(ErCacheUtils.getValueFromPageCache(view.getPageCache(), "n", List.class));
    }

    @Test
    void sortPutsUploadSequenceFirstAndMissingValuesLast() {
        FormView view = FormView.open("er_dailyreimbursebill");
        InvoiceEntryBO late = invoice("N1", "2024-03-01", false, "0");
        InvoiceEntryBO first = invoice("N9", "2024-03-09", false, "0");
        first.setUploadSeq(1L);
        InvoiceEntryBO undated = invoice("N0", null, false, "0");
        // The context holds no invoices, so only the list passed to sortInvoiceEntity is sorted.
        List<Object> sorted = new CreateInvoiceEntryServiceImpl(context(view, false), view.getModel())
                .sortInvoiceEntity(view.getModel().getEntryEntity("invoiceentry"), Arrays.asList(undated, late, first));
        // N9 carries upload sequence 1 and comes first despite its later date; the undated N0
        // comes last.
        assertEquals(Arrays.asList(first, late, undated), sorted);
    }

    @Test
    void taxFieldsAreWrittenForOffsetInvoicesOrWhenNonDeductibleTaxIsImported() {
        seedProvider("1");
        // The same two invoices are imported once with the flag off and once with it on, each time
        // into a newly opened form.
        for (boolean importTax : new boolean[]{false, true}) {
            FormView view = FormView.open("er_dailyreimbursebill");
            new CreateInvoiceEntryServiceImpl(context(view, importTax, invoice("N1", "2024-03-01", true, "6"),
                    invoice("N2", "2024-03-02", false, "0")), view.getModel()).process();
            DynamicObjectCollection heads = view.getModel().getEntryEntity("invoiceentry");
            assertEquals(0, new BigDecimal("6").compareTo(heads.get(0).getBigDecimal("taxrate_invoice")));
            assertTrue(heads.get(0).getBoolean("offset_invoice"));
            // N2 is not an offset invoice, so its tax amount 6 is written only when non-deductible
            // tax import is on; otherwise it stays 0.
            assertEquals(importTax ? "6" : "0", heads.get(1).getBigDecimal("taxamount_invoice").stripTrailingZeros().toPlainString());
        }
    }

    private static void seed(String json) {
        StubStore.seed(JSON.parseObject(json));
    }

    private static void seedProvider(String enable) {
        // Registers the std before and after create-invoice services on provider 1, with status C
        // and the enable flag given.
        seed("{'er_invoicecloudprovider': [{'id': 1, 'enable': '" + enable + "', 'status': 'C', 'invoiceserviceentry': ["
                + "{'servicename': '" + STD + "IBeforeCreateInvoiceInfoService', 'serviceclass': '" + STD + "std.BeforeCreateInvoiceEntryServiceImpl'},"
                + "{'servicename': '" + STD + "IAfterCreateInvoiceInfoService', 'serviceclass': '" + STD + "std.AfterCreateInvoiceEntryServiceImpl'}]}]}");
    }

    private static String cfg(long id, long createOrg, String strategy, String modified, String client) {
        // The secret replaces each 'c' of the client id with 's', so c100 pairs with s100 as
        // registered in setUp; firm name and tax number come from the id.
        return String.format("{'id': %s, 'createorg': %s, 'ctrlstrategy': '%s', 'modifytime': '%s', 'enable': true, 'client_id': '%s',"
                + " 'client_secret': '%s', 'firmname': 'F(%s)', 'taxregnum': 'T%s'}", id, createOrg, strategy, modified, client, client.replace('c', 's'), id, id);
    }

    private static String bill(long id, String billNo) {
        // Each bill starts pending, with fisupgrade '0', and charges cost company 200.
        return String.format("{'fid': %s, 'fbillno': '%s', 'fcostcompany': 200, 'fentityname': 'er_dailyreimbursebill', 'fisupgrade': '0'}", id, billNo);
    }

    private String clientsQueried() {
        // Client ids of every query the server recorded, in arrival order.
        return server.state().getJSONObject("invoicecloud").getJSONArray("queries").stream()
                .map(q -> ((JSONObject) q).getString("client_id")).collect(Collectors.toList()).toString();
    }

    private static InvoiceContext context(FormView view, boolean importNonDeductionTax, InvoiceEntryBO... invoices) {
        InvoiceConfig config = new InvoiceConfig();
        // One flag drives both the org offset setting and non-deductible tax import.
        config.setOrgOffset(importNonDeductionTax);
        config.setImportNonDeductionTaxAmout(importNonDeductionTax);
        InvoiceContext context = new InvoiceContext(view, config);
        context.getInvoiceEntryBOs().addAll(Arrays.asList(invoices));
        return context;
    }

    private static InvoiceEntryBO invoice(String invoiceNo, String date, boolean offset, String offsetAmount, InvoiceItemEntryBO... items) {
        InvoiceEntryBO invoice = new InvoiceEntryBO();
        invoice.setInvoiceType("1");
        invoice.setInvoiceNo(invoiceNo);
        // A null date stays null, which is how the sort test builds its undated invoice.
        invoice.setInvoiceDate(date == null ? null : StubStore.parseDate(date));
        invoice.setTotalAmount(new BigDecimal("106"));
        invoice.setTaxRate(new BigDecimal("0.06"));
        invoice.setTaxAmount(new BigDecimal("6"));
        invoice.setIsOffset(offset);
        // offsetAmount is parsed as BigDecimal text, so callers pass numbers such as "6" or "0".
        invoice.setOffsetAmount(new BigDecimal(offsetAmount));
        invoice.getInvoiceItemEntryBOs().addAll(Arrays.asList(items));
        return invoice;
    }

    private static InvoiceItemEntryBO item(boolean offset) {
        InvoiceItemEntryBO item = new InvoiceItemEntryBO();
        item.setGootsName("goods");
        item.setIsOffset(offset);
        return item;
    }
}
