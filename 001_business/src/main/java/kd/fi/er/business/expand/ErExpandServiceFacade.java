/*
 * Looks up an extension class name in ErStdConfig, loads that class by reflection, creates an
 * instance and calls one named method on it, returning the method's result or the string "-1" when
 * nothing is configured or any step fails. One shared instance is reached through get(), and it
 * keeps no state between calls. invokeExtService builds the instance with its public no-argument
 * constructor and takes the method name and parameter types from the caller. invokeInitNewDataMap
 * reads a fixed key and returns nothing. invokeTripStdService derives the key from the prefix plus
 * a Method's name and builds the instance through a (DynamicObject, Map) constructor.
 */
package kd.fi.er.business.expand;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class ErExpandServiceFacade {
  private static Log logger = LogFactory.getLog(ErExpandServiceFacade.class);
  private static final ErExpandServiceFacade facade = new ErExpandServiceFacade();
  /**
   * Each SERVICE_ constant is an ErStdConfig key whose value is an extension class name, and the
   * matching METHOD_ constant is the method invoked on that class.
   */
  public static final String SERVICE_PAYAMOUNT_CALC = "ext.service.er.payamountCalc";
  public static final String METHOD_PAYAMOUNT_CALC = "payamountCalc";
  public static final String SERVICE_AMOUNT_CONTROL = "ext.service.er.amountControl";
  public static final String METHOD_AMOUNT_CONTROL = "amountControl";
  public static final String SERVICE_CHANGE_RECIVEAMOUNT = "ext.service.er.changeReciveAmount";
  public static final String METHOD_CHANGE_RECIVEAMOUNT = "changeReciveAmount";
  public static final String SERVICE_ENABLE_TRIPSTRANDCTRL = "ext.service.er.enableTripStandCtrl";
  public static final String METHOD_ENABLE_TRIPSTRANDCTRL = "enableTripStandCtrl";
  public static final String SERVICE_RECEIVE_BANKINFOF7 = "ext.service.er.receiveBankInfoF7";
  public static final String METHOD_RECEIVE_BANKINFOF7 = "receiveBankInfoF7";

  public static final String SERVICE_RECEIVE_SWITCHAPPLIERMOB = "ext.service.er.switchApplierMob";
  public static final String METHOD_RECEIVE_SWITCHAPPLIERMOB = "switchApplierMob";

  public static final String SERVICE_RECEIVE_ACCOUNTSELECTMOB = "ext.service.er.accountSelectMob";
  public static final String METHOD_RECEIVE_ACCOUNTSELECTMOB = "accountSelectMob";

  public static final String SERVICE_RECEIVE_ACCOUNTINFOROWCLICK = "ext.service.er.accountInfoRowClick";
  public static final String METHOD_RECEIVE_ACCOUNTINFOROWCLICK = "accountInfoRowClick";

  public static final String SERVICE_RECEIVE_FILLBANKINFO_PC = "ext.service.er.fillbankInfoPC";
  public static final String METHOD_RECEIVE_FILLBANKINFO_PC = "fillbankInfoPC";

  public static final String SERVICE_RECEIVE_FILLBANKINFO_MB = "ext.service.er.fillbankInfoMB";
  public static final String METHOD_RECEIVE_FILLBANKINFO_MB = "fillbankInfoMB";

  public static final String SERVICE_GET_BILLTYPECODE = "ext.service.er.getBillTypeCode";
  public static final String METHOD_GET_BILLTYPECODE = "extendHandle";
  public static final String SERVICE_AFTER_CHANGE_RECIVEAMOUNT = "ext.service.er.afterChangeReciveAmount";
  public static final String METHOD_AFTER_CHANGE_RECIVEAMOUNT = "afterChangeReciveAmount";
  /**
   * Prepended to the called method's name to form the key, so a method named calc is looked up
   * under "IErTripStdService.calc".
   */
  private static final String EXT_PREFIX = "IErTripStdService.";

  /**
   * Returned both when no class is configured and when reflection fails, so callers cannot tell
   * the two cases apart. A result equal to "-1" from the extension itself looks the same.
   */
  public static final String FAILD = "-1";

  private ErExpandServiceFacade() {
  }

  public static ErExpandServiceFacade get() {
    return facade;
  }

  /**
   * getMethod matches public methods only and needs the exact declared parameter types. An
   * exception thrown inside the extension arrives wrapped in InvocationTargetException and is
   * logged here rather than rethrown. A void extension method yields null, not FAILD.
   */
  public Object invokeExtService(String serviceName, String methodName, Object[] params, Class<?>[] parameterTypes) {
    String extClazz = ErStdConfig.get(serviceName);
    if (StringUtils.isNotBlank(extClazz)) {
      try {
        Class<?> clazz = Class.forName(extClazz);
        // A fresh instance is created on every call, so the extension cannot carry state from one
        // call to the next.
        return clazz.getMethod(methodName, parameterTypes).invoke(clazz.newInstance(), params);
      } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | InstantiationException e) {
        logger.error(String.format("extService \u3010%s\u3011 error:", methodName), e);
        return FAILD;
      }
    }
    return FAILD;
  }

  /**
   * The result is discarded, so the extension's initNewDataMap(IFormView, Map) can only act by
   * changing billMap or the view in place. Failures are logged only, and the caller gets no
   * signal.
   */
  public void invokeInitNewDataMap(IFormView view, Map<String, Object> billMap) {
    String extClazz = ErStdConfig.get("ext.service.er");
    if (StringUtils.isNotBlank(extClazz)) {
      try {
        Class<?> clazz = Class.forName(extClazz);
        clazz.getMethod("initNewDataMap", IFormView.class, Map.class).invoke(clazz.newInstance(), view, billMap);
      } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | InstantiationException e) {
        logger.error("extService error:", e);
      }
    }
  }

  /**
   * The extension method is found by the same name and parameter types as the given Method, so its
   * signature must match exactly.
   */
  public Object invokeTripStdService(Method method, Object[] args, Object... constructorParams) {
    String extServiceName = ErStdConfig.get(EXT_PREFIX.concat(method.getName()));
    if (StringUtils.isNotBlank(extServiceName)) {
      try {
        Class<?> extCls = Class.forName(extServiceName);
        Constructor<?> constructor = extCls.getConstructor(DynamicObject.class, Map.class);
        // constructorParams is spread as the constructor's arguments, so it must hold exactly a
        // DynamicObject and a Map, in that order. A wrong count or type raises
        // IllegalArgumentException, which is caught below and yields FAILD.
        Object extInstance = constructor.newInstance(constructorParams);
        Method extMethod = extCls.getMethod(method.getName(), method.getParameterTypes());
        return extMethod.invoke(extInstance, args);
      } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        logger.error("extService error:", e);
        return FAILD;
      }
    } else {
      return FAILD;
    }
  }
}
