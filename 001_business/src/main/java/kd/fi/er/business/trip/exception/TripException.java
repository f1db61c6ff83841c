package kd.fi.er.business.trip.exception;

/**
 * 商旅集成,同步过程中的异常
 */
public class TripException extends Exception {
}
