/*
 * Asks the server for the model rules that match the device's sabaoModel and turns the reply into
 * a ModelRuleResult. check builds a Single that, on subscription, creates the Retrofit call, runs
 * it synchronously through ResponseUnwrapper and grades the response in ResultToModelRule. Any
 * exception along that chain is mapped by ErrorMapper to an ErrorResult, so failures arrive as a
 * value rather than as an error signal.
 */
package me.raid.hardwarediagnose.hardware.deviceinfo.check

import io.reactivex.Single
import me.raid.hardwarediagnose.api.ServerApi
import me.raid.hardwarediagnose.diagnose.DiagnoseResult
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceInfo
import me.raid.hardwarediagnose.hardware.deviceinfo.check.ModelRuleCheck.ModelRuleResult.ErrorResult
import me.raid.hardwarediagnose.hardware.deviceinfo.check.ModelRuleCheck.ModelRuleResult.MismatchResult
import me.raid.hardwarediagnose.hardware.deviceinfo.check.ModelRuleCheck.ModelRuleResult.PassResult
import me.raid.hardwarediagnose.hardware.deviceinfo.check.ModelRuleCheck.ModelRuleResult.VersionOutdatedResult
import me.raid.hardwarediagnose.util.SystemProps
import retrofit2.Call
import retrofit2.Response

class ModelRuleCheck(private val info: DeviceInfo, private val serverApi: ServerApi) {
    /**
     * Nothing touches the network until subscription, and execute() blocks the subscribing thread,
     * so the caller chooses the scheduler.
     */
    fun check(): Single<out ModelRuleResult> = Single.fromCallable {
        serverApi.queryModelRules(ServerApi.QueryModelRulesRequest(info.sabaoModel))
    }.map(ResponseUnwrapper::unwrap)
            .map(ResultToModelRule::evaluate)
            .onErrorReturn(ErrorMapper::toError)

    private object ResultToModelRule {
        fun evaluate(it: Response<ServerApi.QueryModelRulesResponse>): ModelRuleResult {
            return if (it.isSuccessful) {
                it.body()?.run {
                    // A false result means the server rejected the model, and the server's code is
                    // kept in the MismatchResult.
                    if (result) {
                        // Zero rules or several rules skip the version test and pass. For example,
                        // a rule of 1200 on a device whose incremental build is 1150 yields
                        // VersionOutdatedResult(1200).
                        if (rules.size == 1) {  // a single rule sets the minimum build number
                            if (getVersion() >= rules[0].buildNumber.toLong()) {
                                PassResult()
                            } else {
                                VersionOutdatedResult(rules[0].buildNumber.toLong())
                            }
                        } else {
                            PassResult()
                        }
                    } else {
                        MismatchResult(code)
                    }
                } ?: ErrorResult(it.code(), "empty body")
            } else {
                ErrorResult(it.code(), it.message())
            }
        }

        // A non-numeric incremental build makes toLong throw NumberFormatException, which
        // onErrorReturn turns into ErrorResult(-1, ...).
        private fun getVersion(): Long {
            return SystemProps.getProperty("ro.build.version.incremental").toLong()
        }
    }

    private object ErrorMapper {
        fun toError(it: Throwable): ErrorResult {
            // -1 marks a thrown failure, unlike the HTTP status codes passed in elsewhere.
            return ErrorResult(-1, it.message)
        }
    }

    private object ResponseUnwrapper {
        fun unwrap(obj: Call<ServerApi.QueryModelRulesResponse>): Response<ServerApi.QueryModelRulesResponse> {
            return obj.execute()
        }
    }

    sealed class ModelRuleResult(private val passed: Boolean) : DiagnoseResult {
        override fun isPassed(): Boolean {
            return passed
        }

        class PassResult : ModelRuleResult(true)

        class VersionOutdatedResult(val version: Long) : ModelRuleResult(false) // required version

        class MismatchResult(val code: Int, private val message: String? = null) : ModelRuleResult(false)

        class ErrorResult(val code: Int, val message: String?) : ModelRuleResult(false)
    }
}
