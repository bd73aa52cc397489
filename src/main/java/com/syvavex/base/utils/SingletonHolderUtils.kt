/*
 * Holds one lazily built instance, made from the argument of the first call. Later calls ignore
 * their argument and return the stored value.
 */
package com.syvavex.base.utils

open class SingletonHolderUtils<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val alreadyCreated = instance

        @Suppress("IfThenToElvis")
        return if (alreadyCreated != null) {
            alreadyCreated
        } else {
            // The volatile read skips the lock once an instance exists. The re-read inside the
            // lock stops two threads from both creating one.
            synchronized(this) {
                val doubleCheck = instance
                if (doubleCheck != null) {
                    doubleCheck
                } else {
                    val created = creator!!.invoke(arg)
                    instance = created
                    // Dropping the creator releases whatever the lambda captured. This branch runs
                    // only once.
                    creator = null

                    created
                }
            }
        }
    }
}
