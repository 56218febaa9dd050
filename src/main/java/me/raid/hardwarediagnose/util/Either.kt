/*
 * Holds a value on one of two sides, Left or Right, with isLeft and isRight reporting which side
 * it is and equality compared per side.
 */
package me.raid.hardwarediagnose.util

sealed class Either<L, R> {
    abstract fun isLeft(): Boolean
    abstract fun isRight(): Boolean
    fun hasRight() = isRight()

    class Left<L, R>(val value: L) : Either<L, R>() {
        override fun isLeft(): Boolean {
            return true
        }

        override fun isRight(): Boolean {
            return false
        }

        fun value() = value

        // A Left never equals a Right, even with an equal value, because the type check comes
        // first.
        override fun equals(other: Any?) =
                this === other || (other is Left<*, *> && other.value == value)

        // A null value hashes to 0, consistent with equals treating two null values as equal.
        override fun hashCode() = value?.hashCode() ?: 0

        override fun toString() = "Left(a=$value)"

        companion object LeftCompanion
    }

    class Right<L, R>(val value: R) : Either<L, R>() {
        override fun isLeft(): Boolean {
            return false
        }

        override fun isRight(): Boolean {
            return true
        }

        fun value() = value

        override fun equals(other: Any?) =
                this === other || (other is Right<*, *> && other.value == value)

        override fun hashCode() = value?.hashCode() ?: 0

        override fun toString() = "Right(b=$value)"

        companion object RightCompanion
    }


    companion object {
        /**
         * Both factories are typed as Either, so the result fits where either side is expected.
         */
        fun <L, R> left(o: L): Either<L, R> = Left(o)
        fun <L, R> right(o: R): Either<L, R> = Right(o)
    }


}
