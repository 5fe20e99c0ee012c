/*
 * Holds the header values in volatile fields and keeps the device id and AF id in SPUtils so they
 * outlast the process; ServiceFactory's interceptor reads them for each request.
 */
package com.telrolin.authpaylibrary.network

import android.content.Context
import com.lorbevel.base.common.utils.SPUtils
import java.util.UUID

/**
 * Values of the did, afid and emulator_risk headers.
 */
object NetworkHeaderManager {
    private const val KEY_DID = "header_did"
    private const val KEY_AF_ID = "header_af_id"

    @Volatile
    private var did = ""

    @Volatile
    private var afId = ""

    @Volatile
    private var emulatorRisk = ""

    /**
     * The advertising id; null or "" falls back to the id made once in getDId.
     */
    fun updateHeadersDid(did: String?) {
        this.did = did.orEmpty()
    }

    fun updateHeadersAFId(context: Context, afId: String) {
        this.afId = afId
        SPUtils.put(context, KEY_AF_ID, afId)
    }

    fun updateHeaderEmulatorParam(risk: Int) {
        emulatorRisk = risk.toString()
    }

    fun getEmulatorRisk(): String = emulatorRisk

    fun getDId(context: Context): String {
        // A did set through updateHeadersDid wins over the stored one.
        if (did.isNotEmpty()) return did
        var id = SPUtils.getString(context, KEY_DID, "")
        // The first call with nothing stored makes and saves a random UUID, so later calls return
        // that same id.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            SPUtils.put(context, KEY_DID, id)
        }
        return id
    }

    fun getAfId(context: Context): String {
        // The in-memory value first; empty falls back to the one saved by updateHeadersAFId.
        return afId.ifEmpty { SPUtils.getString(context, KEY_AF_ID, "") }
    }
}
