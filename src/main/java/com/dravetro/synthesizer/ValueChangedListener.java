package com.dravetro.synthesizer;

/**
 * TargetGroup derives the old value as newValue minus amountChanged.
 */
interface ValueChangedListener {

   /**
    * Receive a value changed message from a target or statistic
    * @param newValue The value of the statistic or target after the change
    * @param amountChanged The amount that the value changed
    */
   public abstract void valueChanged(double newValue, double amountChanged);

}
