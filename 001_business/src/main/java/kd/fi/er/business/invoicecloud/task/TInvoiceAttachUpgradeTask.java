/*
 * Copies invoice-cloud attachment records for expense bills into t_er_invoiceattachinfo as a
 * scheduled task. execute counts the bills in T_ER_INVATTACHHB that still have fisupgrade = '0'.
 * When none remain it disables the schedule; otherwise it passes pages of up to 2000 bills to
 * batchHandleBills. That method splits each page into groups of ten, runs each group as a
 * BatchTask on a shared thread pool, and waits on a CountDownLatch. Each task fetches attachments
 * through APIHelper and flushes rows through insertNewRecords, which inserts them and has
 * updateUpgradeDate set fisupgrade to '1' or '2', so flushed bills drop out of the next page
 * query.
 */
package kd.fi.er.business.invoicecloud.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.model.invoice.AttachVo;

public class TInvoiceAttachUpgradeTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(TInvoiceAttachUpgradeTask.class);
    /**
     * Serves both as the page size in execute and as the buffered-row threshold at which a
     * BatchTask flushes to the database.
     */
    private static final int BATCH_SIZE = 2000;

    /**
     * Static, so every run of the task shares one pool sized at twice the processor count.
     */
    private static final ThreadPool THREAD_POOL =
            ThreadPools.newFixedThreadPool(TInvoiceAttachUpgradeTask.class.getName(), Runtime.getRuntime().availableProcessors() * 2);
    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";
    /**
     * Parameter order matches the Object[] built in BatchTask: index 0 is the bill id and index 1
     * the entry id that insertNewRecords fills in.
     */
    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into t_er_invoiceattachinfo(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) " +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * '1' marks bills that got attachment rows; UPDATE_NO_ATTACH_SQL uses '2' for bills that got
     * none; both take the time first and the id second.
     */
    private static final String UPDATE_SQL = "update T_ER_INVATTACHHB set fisupgrade = '1', fupgradetime = ? where fid = ?";
    private static final String UPDATE_NO_ATTACH_SQL = "update T_ER_INVATTACHHB set fisupgrade = '2', fupgradetime = ? where fid = ?";
    private static final String SELECT_SQL = "select fid, fbillno, fcostcompany, fentityname from T_ER_INVATTACHHB where fisupgrade = '0'";
    private static final String COUNT_SQL = "select count(1) as count from T_ER_INVATTACHHB where fisupgrade = '0';";
    /**
     * Formatted with BATCH_SIZE and 0, so every page reads the first 2000 bills that still have
     * the flag '0'.
     */
    private static final String BATCH_SELECT_SQL = "select top %s, %s fid, fbillno, fcostcompany, fentityname from T_ER_INVATTACHHB where fisupgrade = '0'";

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // When the XH invoice cloud is enabled the task returns at once and neither counts nor
        // touches any bill.
        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        if (enableXh) {
            return;
        }

        logger.info("TInvoiceAttachUpgradeTask -> start");
        //1.从T_ER_INVATTACHHB表中筛选出没有更新过的单据
        long startTime = System.nanoTime();

        // Any exception from counting or processing is logged at info level and swallowed, so the
        // task still logs its end and returns normally.
        try {
            //1 先统计下总量
            DB.query(DBRoute.of("er"), COUNT_SQL, (ResultSet resultSet) -> {
                while (resultSet.next()) {
                    long count = resultSet.getLong("count");

                    logger.info(String.format("TInvoiceAttachUpgradeTask -> history bill total: %d", count));

                    // A count of 0 disables the schedule with the fixed id, so later runs stop;
                    // under 2000 all pending bills are read in one query; otherwise the loop below
                    // pages through them.
                    if (count == 0) {
                        //2 如果没有则停止调度任务
                        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                        scheduleManager.disableSchedule("3BIE3=A/UN90");

                    } else if (count < BATCH_SIZE) {
                        //3 如果总量小于2000 直接执行
                        batchHandleBills(requestContext, SELECT_SQL);

                    } else {
                        //4 超过2000 分批执行
                        for (int i = 0; i < count; i += BATCH_SIZE) {
                            // Each page is read from offset 0, because the bills of the page
                            // before have left fisupgrade = '0'. For example, a count of 4500 runs
                            // three queries.
                            String select = String.format(BATCH_SELECT_SQL, BATCH_SIZE, 0);
                            // The call blocks until every thread of this page has finished, so the
                            // next query sees the updated flags and does not read the same bills
                            // again.
                            batchHandleBills(requestContext, select);
                        }
                    }
                }

                return null;
            });

        } catch (Exception e) {
            logger.info(e.getMessage(), e);

        }

        long endTime = System.nanoTime();
        // The cost is logged in nanoseconds from System.nanoTime.
        logger.info(String.format("TInvoiceAttachUpgradeTask -> end, total cost time : %d", endTime - startTime));
    }

    /**
     * Reads the bills returned by sql, then processes them in parallel groups of ten and returns
     * only after every group has counted down the latch.
     */
    private void batchHandleBills(RequestContext requestContext, String sql) {
        List<Object[]> historyBills = new ArrayList<>(BATCH_SIZE);
        DB.query(DBRoute.of("er"), sql, (ResultSet resultSet) -> {
            while (resultSet.next()) {
                //es单据id
                Long fid = resultSet.getLong("fid");
                //报销单的费用承担公司
                Long costCompanyId = resultSet.getLong("fcostcompany");
                String entityName = resultSet.getString("fentityname");
                String billNo = resultSet.getString("fbillno");
                // The element order {fid, billNo, entityName, costCompanyId} is what BatchTask
                // reads by index.
                historyBills.add(new Object[]{fid, billNo, entityName, costCompanyId});
            }
            return null;
        });

        logger.info("TInvoiceAttachUpgradeTask - > historyBill.size : " + historyBills.size());
        long startTime = System.nanoTime();

        int batchSize = 10;
        // Ceiling division: 25 bills give 2 + 1 = 3 groups. The latch needs exactly as many counts
        // as tasks are submitted, or await would never return; with no bills the count is 0 and
        // await returns at once.
        int batchCount = historyBills.size() / batchSize + (historyBills.size() % batchSize == 0 ? 0 : 1);
        CountDownLatch countDownLatch = new CountDownLatch(batchCount);

        for (int i = 0; i < historyBills.size(); i += batchSize) {
            // Takes elements i to i + 9 of the list, so the last group can hold fewer than ten.
            List<Object[]> batch = historyBills.stream().skip(i).limit(batchSize).collect(Collectors.toList());

            Runnable runnable = new BatchTask(batch, countDownLatch);
            THREAD_POOL.execute(runnable, requestContext);
        }

        //等待所有task处理完成
        try {
            // If interrupted, the wait ends after logging, and the method returns while tasks may
            // still be running.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }

        long endTime = System.nanoTime();
        logger.info(String.format("TInvoiceAttachUpgradeTask -> batch cost time : %d", endTime - startTime));
    }


    /**
     * 单据分录数据入库
     */
    private void insertNewRecords(List<Object[]> newRecords, List<Long> noAttachBillIds) {
        // With no attachment rows, no ids are generated and no insert runs, but the no-attachment
        // bills are still marked below.
        if (newRecords.size() > 0) {
            long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());
            for (int j = 0; j < ids.length; j++) {
                // Replaces the placeholder 0 at index 1 with a generated fentryid, one id per row.
                newRecords.get(j)[1] = ids[j];
            }

            //保存分录
            DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        }

        //修改主表状态为更新成功
        Set<Long> billIds = newRecords.stream().map(e -> (Long) e[0]).collect(Collectors.toSet());
        // The set collapses a bill that has several attachment rows to one update.
        updateUpgradeDate(billIds, false);

        updateUpgradeDate(new HashSet<>(noAttachBillIds), true);

        //清空
        newRecords.clear();
        // Both lists belong to the calling BatchTask, which keeps adding to them after a flush, so
        // they must be emptied here.
        noAttachBillIds.clear();
    }


    /**
     * 更新单据是否已更新标识
     */
    private void updateUpgradeDate(Set<Long> billIds, boolean noAttach) {
        // An empty set returns without issuing a batch update.
        if (billIds.size() <= 0) {
            return;
        }

        List<Object[]> data = new ArrayList<>(billIds.size());
        // One timestamp is shared by every bill in this call.
        Date date = new Date();
        for (Long fid : billIds) {
            data.add(new Object[]{date, fid});
        }

        //更新主表状态
        DB.executeBatch(DBRoute.of("er"), noAttach ? UPDATE_NO_ATTACH_SQL : UPDATE_SQL, data);
    }


    /**
     * Inserts 1000 batches of 1000 rows into the attachment table. Because Java evaluates array
     * elements left to right, the first row gets fid and fentryid both 1000001, and the counter
     * then moves to 1000002.
     */
    public void insertLargeData() {
        //模拟百万单据数据
        int fid = 1000001;
        Date date = new Date();
        for (int i = 0; i < 1000; i++) {
            List<Object[]> data = new ArrayList<>(1000);
            for (int j = 0; j < 1000; j++) {

                String attachNo = "fattach_no";
                String attachName = "fattach_name";
                String foriginal_name = "foriginal_name";
                String fattach_type = "fattach_type";
                String fattach_url = "fattach_url";
                Date fcreate_time = date;
                String fremark = "fremark";

                Object[] objects = new Object[]{fid, fid++, attachNo, attachName, foriginal_name, fattach_type, fattach_url, fcreate_time, fremark};

                data.add(objects);
            }

            DB.executeBatch(DBRoute.of("er"),
                    "insert into t_er_invoiceattachinfo(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) " +
                            "values (?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    data);

            data.clear();
        }

        logger.info("done");
    }


    /**
     * Inserts a million rows into t_er_dailyreimbursebill_largetest. For the first row fbillno is
     * built while fid is 0, fid++ stores 0 and moves the counter to 1, and fid + 2 stores 3 as
     * fcostcompanyid.
     */
    public void insertLargeData1() {
        //模拟百万单据数据
        int fid = 0;
        for (int i = 0; i < 1000; i++) {
            List<Object[]> data = new ArrayList<>(1000);
            for (int j = 0; j < 1000; j++) {

                String fbillno = "fattach_no" + fid;

                Object[] objects = new Object[]{fid++, fbillno, fid + 2, 'A'};

                data.add(objects);
            }

            DB.executeBatch(DBRoute.of("er"),
                    "insert into t_er_dailyreimbursebill_largetest(fid, fbillno, fcostcompanyid, fbillstatus) " +
                            "values (?, ?, ?, ?);",
                    data);

            data.clear();
        }

        logger.info("done");
    }

    /**
     * Processes one group of bills on a pool thread, using the enclosing instance's
     * insertNewRecords.
     */
    class BatchTask implements Runnable {
        private List<Object[]> batch;
        private CountDownLatch countDownLatch;

        public BatchTask(List<Object[]> batch, CountDownLatch countDownLatch) {
            this.batch = batch;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            try {
                List<Object[]> newRecords = new ArrayList<>(batch.size());
                List<Long> noAttachBillIds = new ArrayList<>(1);

                for (Object[] bill : batch) {
                    Long fid = (Long) bill[0];
                    Long costCompanyId = (Long) bill[3];
                    String entityName = (String) bill[2];
                    String billNo = (String) bill[1];

                    //调用接口
                    List<AttachVo> attachVoList = APIHelper.queryInvoiceAttach(entityName, fid, billNo, costCompanyId);
                    // A null or empty result counts as a bill without attachments, and the bill is
                    // later flagged '2'.
                    if (attachVoList == null || attachVoList.size() == 0) {
                        noAttachBillIds.add(fid);
                    } else {
                        for (AttachVo attachVo : attachVoList) {
                            String attachNo = attachVo.getAttachNo();
                            String attachName = attachVo.getAttachName();
                            String foriginal_name = attachVo.getOriginalName();
                            String fattach_type = attachVo.getAttachType();
                            String fattach_url = attachVo.getAttachUrl();
                            Date gatherTime = attachVo.getGatherTime();
                            // A null remark is stored as an empty string.
                            String fremark = attachVo.getRemark() == null ? "" : attachVo.getRemark();

                            logger.info("TInvoiceAttachUpgradeTask -> handleBills billid：" + fid + ", attachNo：" + attachNo);
                            // The 0 at index 1 is a placeholder that insertNewRecords overwrites
                            // with a generated entry id.
                            newRecords.add(new Object[]{fid, 0, attachNo, attachName, foriginal_name, fattach_type, fattach_url, gatherTime, fremark});
                        }
                    }

                    // Flushes mid-loop once 2000 attachment rows are buffered or more than 2000
                    // no-attachment ids have gathered, which bounds the memory one task holds.
                    if (newRecords.size() >= BATCH_SIZE || noAttachBillIds.size() > BATCH_SIZE) {
                        insertNewRecords(newRecords, noAttachBillIds);
                    }
                }

                //保存最后一批分录
                if (newRecords.size() > 0 || noAttachBillIds.size() > 0) {
                    // Writes what remains after the loop; if the group produced nothing, no
                    // database call is made.
                    insertNewRecords(newRecords, noAttachBillIds);
                }

            } catch (Exception e) {
                // An exception ends the rest of this group. Rows already flushed stay written, and
                // the remaining bills keep fisupgrade '0'.
                logger.error(e.getMessage(), e);
            } finally {
                // Counting down in finally lets the await in batchHandleBills return even when
                // this task throws.
                countDownLatch.countDown();
            }
        }
    }

}
