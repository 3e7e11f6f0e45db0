/*
 * Provides SharedPreferences that are encrypted with EncryptedSharedPreferences, and moves entries
 * into them from a plain preferences file named after the package. getPreferences is the entry
 * point. Below API 23 it returns the plain file. Otherwise it gets a key alias from
 * getMasterKeyAlias, opens the encrypted file with AES256-SIV key encryption and AES256-GCM value
 * encryption, and migrates any plain entries into it. getMasterKeyAlias uses an AES-GCM key spec
 * on API 23 and later, and generates an RSA key pair in AndroidKeyStore when the API level is
 * lower or the spec builder throws.
 */
package com.welrotix.utilities

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Calendar
import java.util.GregorianCalendar
import javax.security.auth.x500.X500Principal
import kotlin.math.abs

class EncryptedPreferencesHelper {

    companion object {
        /**
         * The spec describes a 256-bit AES key for encrypt and decrypt with GCM and no padding,
         * and only its alias is returned. An exception from the builder is swallowed, so control
         * falls through to generateMasterKeyPair.
         */
        private fun getMasterKeyAlias(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val spec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
                        MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_NONE
                    ).setKeySize(256).build()
                    return spec.keystoreAlias
                } catch (e: Exception) {
                }
            }

            return generateMasterKeyPair(context)
        }

        /**
         * Creates an RSA key pair in AndroidKeyStore under the default master key alias, with a
         * self-signed certificate that starts now. The string it returns is the public key's
         * toString(), not the alias.
         */
        private fun generateMasterKeyPair(context: Context): String {
            val start = GregorianCalendar()
            val end = GregorianCalendar()
            // The certificate's end date is the current moment plus 30 calendar years.
            end.add(
                Calendar.YEAR,
                30
            )
            val spec: KeyPairGeneratorSpec = KeyPairGeneratorSpec.Builder(context).setAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS).setSubject(
                X500Principal("CN=${MasterKey.DEFAULT_MASTER_KEY_ALIAS}")
            ).setSerialNumber(BigInteger.valueOf(abs(-1777447499).toLong())).setStartDate(
                start.time
            ).setEndDate(end.time).build()

            val kpGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(
                "RSA",
                "AndroidKeyStore"
            )
            kpGenerator.initialize(spec)
            val kp: KeyPair = kpGenerator.generateKeyPair()
            return kp.public.toString()
        }

        /**
         * Both names derive from the package name, e.g. com.example gives
         * com.example_encrypted_preferences and com.example_preferences.
         */
        private fun getEncryptedPreferencesName(context: Context) = "${context.packageName}_encrypted_preferences"
        private fun getPreferencesName(context: Context) = "${context.packageName}_preferences"

        fun getEncryptedPreferences(context: Context): SharedPreferences {
            val mainKeyAlias = getMasterKeyAlias(context)
            return EncryptedSharedPreferences.create(
                getEncryptedPreferencesName(context),
                mainKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        fun getPreferences(context: Context): SharedPreferences {
            // Normal preferences
            val normalPreferences = context.getSharedPreferences(
                getPreferencesName(context),
                Context.MODE_PRIVATE
            )

            // Below Marshmallow the normal preferences are used instead of the encrypted ones
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // On API 22 or lower, every call returns the plain store, so data there is never
                // encrypted or migrated.
                return context.getSharedPreferences(
                    getPreferencesName(context),
                    Context.MODE_PRIVATE
                )
            }

            val encryptedPreferences = getEncryptedPreferences(context)

            // We check if there is data in the normal preferences.
            // If there is, we migrate the data to the new encrypted preferences.
            val data = normalPreferences.all
            // The migration check runs on every call but acts only while the plain store holds
            // entries, so once it is cleared, later calls return the encrypted store directly.
            if (data.isNotEmpty()) {
                // The copy is requested before the clear; in the reverse order the entries would
                // be gone before they could be copied.
                normalPreferences.copyAllPreferences(encryptedPreferences)
                normalPreferences.clearPreferences()
            }
            return encryptedPreferences
        }
    }

}
