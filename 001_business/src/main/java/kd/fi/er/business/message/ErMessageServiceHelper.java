/*
 * Builds bos_message records for bills or trip orders and saves them in one batch per call. Both
 * public methods go through addMessage. addMessage turns the receiver into a primary key and skips
 * any bill without one. It then fills in the type, title, localized content, entity, business id
 * and send time.
 */
package kd.fi.er.business.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用消息：每个接收人一条消息记录
 */
public class ErMessageServiceHelper {

    /**
     * 按单据发送消息，接收人取单据的receiverField字段
     */
    public static void sendMessageByBillDO(String messageType, String entityNumber, DynamicObject[] bills, String receiverField) {
        // Sized for one message per bill, but bills with no receiver add nothing, so the saved
        // array can be shorter than bills.
        List<DynamicObject> messages = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // The raw field value is passed, and ErCommonUtils.getPk turns it into the receiver
            // id; the content fills %s with the bill's ordernum.
            addMessage(messages, messageType, entityNumber, bill, bill.get(receiverField),
                    ResManager.loadKDString("商旅订单变更提醒", "ErMessageServiceHelper_0", "fi-er-business"),
                    ResManager.loadKDString("您的商旅订单%s已变更，请知悉。", "ErMessageServiceHelper_1", "fi-er-business", bill.getString("ordernum")));
        }
        SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
    }

    /**
     * 发送订单确认消息给预订人
     *
     * @param addNoticeTimes 订单提醒次数加一
     * @param saveOrder      保存订单（提醒次数）
     */
    public static void sendTripOrderConfrimMessage(DynamicObject[] orders, String entityNumber, boolean addNoticeTimes, boolean saveOrder) {
        List<DynamicObject> messages = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            addMessage(messages, "trip_order_confirm", entityNumber, order, order.get("sourcebookedid"),
                    ResManager.loadKDString("商旅订单确认提醒", "ErMessageServiceHelper_2", "fi-er-business"),
                    ResManager.loadKDString("您的商旅订单%s待确认，请及时确认。", "ErMessageServiceHelper_3", "fi-er-business", order.getString("ordernum")));
            // The count is raised for every order, including one whose booker is empty and which
            // got no message.
            if (addNoticeTimes) {
                // Example: noticetimes 2 becomes 3; this stays in memory unless saveOrder is true.
                order.set("noticetimes", order.getInt("noticetimes") + 1);
            }
        }
        SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
        // Messages are saved first, so the raised counts are stored only after the messages.
        if (saveOrder) {
            SaveServiceHelper.save(orders);
        }
    }

    private static void addMessage(List<DynamicObject> messages, String messageType, String entityNumber, DynamicObject bill,
                                   Object receiver, String title, String content) {
        Long receiverId = ErCommonUtils.getPk(receiver);
        // Both null and 0 mean no receiver, and no message is built.
        if (null == receiverId || 0L == receiverId) {
            return;
        }
        DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_message"));
        message.set("messagetype", messageType);
        message.set("title", title);
        message.set("content", content);
        message.set("receiver", receiverId);
        message.set("entitynumber", entityNumber);
        // Links the message to the bill's primary key so it can be traced back to the bill.
        message.set("bizdataid", bill.getPkValue());
        message.set("sendtime", new Date());
        messages.add(message);
    }
}
