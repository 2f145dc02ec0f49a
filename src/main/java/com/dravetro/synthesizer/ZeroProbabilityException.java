package com.dravetro.synthesizer;

/**
 * A checked exception declared by unitAdded. UpdateStatisticRatio holds it until both children are
 * updated; UpdateStatisticSum lets it end its loop.
 */
@SuppressWarnings("serial")
public class ZeroProbabilityException extends java.lang.Exception {

   /**
    * Constructs an <code>ZeroProbabilityException</code> with no detail message.
    */
   public ZeroProbabilityException() {
      super();
   }

   /**
    * Constructs an <code>ZeroProbabilityException</code> with the specified
    * detail message.
    *
    * @param msg the detail message.
    */
   public ZeroProbabilityException(final String msg) {
      super(msg);
   }

   /**
    * Constructs an <code>ZeroProbabilityException</code> with the specified
    * cause.
    *
    * @param cause the cause.
    */
   public ZeroProbabilityException(final Throwable cause) {
      super(cause);
   }

   /**
    * Constructs an <code>ZeroProbabilityException</code> with the specified
    * detail message and cause.
    *
    * @param message the detail message.
    * @param cause the cause.
    */
   public ZeroProbabilityException(final String message, final Throwable cause) {
      super(message, cause);
   }

}
