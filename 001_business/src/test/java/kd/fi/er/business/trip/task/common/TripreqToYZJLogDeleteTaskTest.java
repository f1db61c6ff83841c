/*
 * Checks the log clean-up task against rows dated relative to now. It seeds synced request headers
 * and their entries, runs the task once with an empty parameter map, and compares the ids that are
 * left. Headers go only when synced and older than three months; entries go by creation time
 * alone.
 */
package kd.fi.er.business.trip.task.common;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class TripreqToYZJLogDeleteTaskTest {

    @RegisterExtension
    final StandIns standIns = new StandIns();

    /** Synced headers unmodified for 3 months and entries created 12 months ago go; the rest stays. */
    @Test
    public void deletesOnlyOldSyncedHeadersAndOldEntries() {
        // The dates come from the current clock, so the test does not go stale. Four and two
        // months fall on either side of the three-month header cut, and 13 months lies past the
        // twelve-month entry cut.
        String fourMonths = monthsAgo(4);
        String twoMonths = monthsAgo(2);
        String thirteenMonths = monthsAgo(13);
        // Header 3 is 13 months old yet stays, because its synstate is "no". Header 4 is as old as
        // header 1 but stays with "fail".
        StubStore.seed(JSON.parseObject("{"
                + "\"er_syntripreq\": ["
                + "{\"id\": 1, \"datano\": \"A\", \"synstate\": \"yes\", \"modifytime\": \"" + fourMonths + "\"},"
                + "{\"id\": 2, \"datano\": \"B\", \"synstate\": \"yes\", \"modifytime\": \"" + twoMonths + "\"},"
                + "{\"id\": 3, \"datano\": \"C\", \"synstate\": \"no\", \"modifytime\": \"" + thirteenMonths + "\"},"
                + "{\"id\": 4, \"datano\": \"D\", \"synstate\": \"fail\", \"modifytime\": \"" + fourMonths + "\"}],"
                + "\"er_syntripentry\": ["
                + "{\"id\": 11, \"cityname\": \"x\", \"createtime\": \"" + thirteenMonths + "\"},"
                + "{\"id\": 12, \"cityname\": \"y\", \"createtime\": \"" + fourMonths + "\"}]}"));

        new TripreqToYZJLogDeleteTask().execute(RequestContext.get(), new HashMap<>());

        Assertions.assertEquals("[2, 3, 4]", ids("er_syntripreq").toString());
        Assertions.assertEquals("[12]", ids("er_syntripentry").toString());
    }

    /**
     * Moves the current time back by whole calendar months and renders it as yyyy-MM-dd HH:mm:ss
     * for the JSON seed.
     */
    private static String monthsAgo(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -months);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    /**
     * Collects ids in the store's row order; the string asserts compare that order too.
     */
    private static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : StubStore.rows(entity)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
