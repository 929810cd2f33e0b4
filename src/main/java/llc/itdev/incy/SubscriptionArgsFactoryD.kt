/*
 * Turns one positional row into a Servers and keeps no state, so the same object can be reused for
 * any number of rows. It implements FunctionN, the interface Kotlin uses for functions with more
 * than 22 parameters, so callers can pass it as one 50-parameter function. The invoke method first
 * checks the argument count, then casts each slot to its constructor parameter's type.
 */
package llc.itdev.incy

import kotlin.jvm.functions.FunctionN

// Builds a Servers from the 50 values of one row, in column order.
internal object SubscriptionArgsFactoryD : FunctionN<Servers> {
  /**
   * This must match the count checked in invoke, because generic callers read arity to know how
   * many values to supply.
   */
  override val arity: Int
    get() = 50

  public override fun invoke(vararg args: Any?): Servers {
    // The count is checked before any indexing, so a row of 49 values fails with this message
    // instead of an index error at args[49].
    if (args.size != 50) {
      throw IllegalArgumentException("Expected 50 arguments")
    }
    // Arguments are positional and must follow the Servers constructor order. Slots 3, 42, 48 and
    // 49 accept any Number, so an Int 7 becomes 7L. Slots 10, 36, 37, 40, 46 and 47 must already
    // be Long or null. A null in slots 0–2, 4, 5, 9, 11 or 12 fails the cast.
    return Servers(
      args[0] as String,
      args[1] as String,
      args[2] as String,
      (args[3] as Number).toLong(),
      args[4] as String,
      args[5] as String,
      args[6] as String?,
      args[7] as String?,
      args[8] as String?,
      args[9] as String,
      args[10] as Long?,
      args[11] as String,
      args[12] as String,
      args[13] as String?,
      args[14] as String?,
      args[15] as String?,
      args[16] as String?,
      args[17] as String?,
      args[18] as String?,
      args[19] as String?,
      args[20] as String?,
      args[21] as String?,
      args[22] as String?,
      args[23] as String?,
      args[24] as String?,
      args[25] as String?,
      args[26] as String?,
      args[27] as String?,
      args[28] as String?,
      args[29] as String?,
      args[30] as String?,
      args[31] as String?,
      args[32] as String?,
      args[33] as String?,
      args[34] as String?,
      args[35] as String?,
      args[36] as Long?,
      args[37] as Long?,
      args[38] as String?,
      args[39] as String?,
      args[40] as Long?,
      args[41] as String?,
      (args[42] as Number).toLong(),
      args[43] as String?,
      args[44] as String?,
      args[45] as String?,
      args[46] as Long?,
      args[47] as Long?,
      (args[48] as Number).toLong(),
      (args[49] as Number).toLong()
    )
  }
}
