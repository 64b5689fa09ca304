/*
 * Carries a password and a credential type, built through Builder. The companion factory sets only
 * the password and leaves the type at its default, PrinterAdminPassword.
 */
package com.obvovan.sdk.lmprinter

/**
 * With the constructor private, instances come only from Builder.build, which the companion
 * factory also uses.
 */
data class ChannelCredential private constructor (
        internal var password: String?,
        internal val type: Type) {

    enum class Type {
        PrinterAdminPassword,
    }

    companion object {
        fun printerAdminPassword(password: String): ChannelCredential {
            return ChannelCredential.Builder().password(password).build()
        }
    }

    class Builder {
        /**
         * This stays null if password() is never called, so build() can produce a credential with
         * no password.
         */
        var password: String? = null
            private set
        var type: Type = ChannelCredential.Type.PrinterAdminPassword
            private set

        fun build(): ChannelCredential =
                ChannelCredential(
                        password,
                        type
                )

        fun password(password: String): Builder {
            this.password = password
            return this
        }

        fun type(type: Type): Builder {
            this.type = type
            return this
        }
    }
}
