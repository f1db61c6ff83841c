/*
 * Hands out service instances keyed by class, kept in a shared cache guarded by one lock. For the
 * listed invoice cloud interfaces, the implementation comes from the single enabled provider
 * record, whose service entries map an interface name to an implementation class name. Any other
 * class is simply instantiated through its no-argument constructor. Callers use
 * getSingletonService, and clearInvoiceServiceBean drops the listed interfaces' instances so that
 * the next lookup reads the provider configuration again.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;

import org.apache.commons.lang3.StringUtils;

public class InvoiceServiceFactory {

    private static Log logger = LogFactory.getLog(InvoiceServiceFactory.class);

    /**
     * Class-to-instance cache. Writes happen under lock, while the final read in
     * getSingletonService runs after the lock is released.
     */
    private static final ConcurrentHashMap<Class<?>, Object> services =
            new ConcurrentHashMap<Class<?>, Object>();

    private static Object lock = new Object();

    /**
     * Interfaces whose implementation comes from provider configuration rather than direct
     * instantiation; filled once in the static block and only read afterwards.
     */
    private static Set<Class<?>> invoiceServiceInterfaces = new HashSet<>(3);

    static {
        invoiceServiceInterfaces.add(CommonInvoiceService.class);
        invoiceServiceInterfaces.add(InvoiceServiceForPC.class);
        invoiceServiceInterfaces.add(InvoiceServiceForMob.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceEntryService.class);
        invoiceServiceInterfaces.add(IBeforeCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterProcessExtService.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceInfoService.class);
        invoiceServiceInterfaces.add(IBeforeCreateInvoiceInfoService.class);
    }

    /**
     * Throws, so the class can't be instantiated even by reflection.
     */
    private InvoiceServiceFactory() {
        throw new RuntimeException("factory couldn't be instanced...");
    }

    /**
     * Refreshes the cache entry for clazz and returns it with an unchecked cast to T. For a listed
     * interface the result can be null when the provider has no entry naming that interface.
     */
    public static <T> T getSingletonService(Class<T> clazz) {
        synchronized (lock) {
            // 获取服务商实例 需要区分下入口
            if (invoiceServiceInterfaces.contains(clazz)) {
                try {
                    updateServiceFromConfig(clazz);
                } catch (InstantiationException | IllegalAccessException
                        | ClassNotFoundException e) {
                    logger.error(e);
                    // Reflection and class-loading failures are logged and rethrown as business
                    // exceptions that carry the original message.
                    throw new KDBizException(e,new ErrorCode("0", e.getMessage()),e);
                }
            } else {
                try {
                    // A class outside the list gets a new instance on every call, which replaces
                    // any cached one; it needs an accessible no-argument constructor.
                    services.put(clazz, clazz.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error(e);
                    throw new KDBizException(e,new ErrorCode("0", e.getMessage()));
                }
            }
        }
        return (T) services.get(clazz);
    }

    public static void clearInvoiceServiceBean(){
        synchronized (lock){
            // Only configured interfaces are evicted; the next lookup of each one reloads the
            // provider record.
            invoiceServiceInterfaces.forEach(inter->{
                services.remove(inter);
            });
        }
    }

    /**
     * 按唯一可用服务商的配置更新服务实例缓存
     */
    @SuppressWarnings("unchecked")
    private static void updateServiceFromConfig(Class clazz)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Selects provider records with enable "1" and status "C", read through the platform's
        // data cache.
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");
        // 服务商
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[] {qFilter});
        // Exactly one matching provider is required: with none, or with two, a RuntimeException
        // reports the count 0 or 2.
        if (serviceDOFromCache == null || serviceDOFromCache.size() != 1) {
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s",
                    "InvoiceServiceFactory_2", "fi-er-business", new Object[0]),
                    serviceDOFromCache == null ? 0 : serviceDOFromCache.size()));
        }

        DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
        DynamicObjectCollection serviceEntries = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
        // Maps each service entry's servicename (an interface's fully qualified name) to its
        // serviceclass (an implementation class name); two entries with the same servicename make
        // toMap throw IllegalStateException.
        Map<String, String>serviceMap=serviceEntries.stream().collect(Collectors.toMap(
                entry ->entry.getString("servicename"),
                entry ->entry.getString("serviceclass")));

        // 移除不在清单内的缓存数据
        if (!serviceMap.containsKey(clazz.getName()) && services.containsKey(clazz)) {
            // An instance cached for an interface that the provider no longer lists is dropped, so
            // the caller then gets null.
            services.remove(clazz);
        }

        for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
            // Only the entry whose name equals clazz's name is processed; every other entry is
            // skipped.
            if ( StringUtils.isBlank(entry.getKey()) || !StringUtils.equals(clazz.getName(), entry.getKey()) ) { // 清单名字为空 或 接口类型不等
                continue;
            }
            // 已有 & 实例对应
            Class<?> serviceInterfaceClass = Class.forName(entry.getKey());
            // When the cached instance already has the configured implementation class, it is
            // kept, so the same object is returned across calls.
            if (services.containsKey(serviceInterfaceClass)
                    && StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(),
                    entry.getValue())) {
                continue;
            }
            String implClassName = entry.getValue();
            // 保存缓存
            if (StringUtils.isNotEmpty(implClassName)) {
                // Loads and instantiates the implementation, replacing a cached instance of a
                // different class; an empty class name leaves the cache as it was.
                services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
            }
        }
    }

    /**
     * 按唯一可用服务商的配置查找服务实现类
     */
    @SuppressWarnings("unchecked")
    private static Class updateServiceFromConfigNew(Class clazz)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Runs the same provider lookup and checks as updateServiceFromConfig, but only resolves
        // the implementation Class; it neither instantiates it nor touches the cache.
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");
        // 服务商
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[] {qFilter});
        if (serviceDOFromCache == null || serviceDOFromCache.size() != 1) {
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s",
                    "InvoiceServiceFactory_2", "fi-er-business", new Object[0]),
                    serviceDOFromCache == null ? 0 : serviceDOFromCache.size()));
        }

        DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
        DynamicObjectCollection serviceEntries = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
        Map<String, String>serviceMap=serviceEntries.stream().collect(Collectors.toMap(
                entry ->entry.getString("servicename"),
                entry ->entry.getString("serviceclass")));

        for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
            if ( StringUtils.isBlank(entry.getKey()) || !clazz.getName().equals(entry.getKey()) ) { // 清单名字为空 或 接口类型不等
                continue;
            }
            Class<?> implClass = null;
            String implClassName = entry.getValue();
            if (StringUtils.isNotEmpty(implClassName)) {
                implClass = Class.forName(entry.getValue());
            }

            // Returns at the first matching entry: the loaded class, or null when its class name
            // is empty. The null below means that no entry matched.
            return implClass;
        }

        return null;
    }


}
