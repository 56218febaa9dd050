/*
 * Moshi adapter that reads and writes TouchScreenDiagnose.Report under the JSON keys pass, title,
 * testProject and testResult. Reading collects each known key into a nullable local and rejects
 * explicit nulls. It then builds the report from pass, so absent fields take the constructor
 * defaults. Writing always emits all four keys.
 */
package me.raid.hardwarediagnose.hardware.touch

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("unused", "MemberVisibilityCanBePrivate")
internal class TouchScreenDiagnose_ReportJsonAdapter(moshi: Moshi) : JsonAdapter<TouchScreenDiagnose.Report>() {
  private val options: JsonReader.Options
  private val booleanAdapter: JsonAdapter<Boolean>
  private val stringAdapter: JsonAdapter<String>
  private val intAdapter: JsonAdapter<Int>

  init {
    // The key order here fixes the indices that selectName returns in fromJson: pass is 0, title
    // 1, testProject 2, testResult 3.
    options = JsonReader.Options.of("pass", "title", "testProject", "testResult")
    booleanAdapter = moshi.adapter(Boolean::class.java).nonNull()
    stringAdapter = moshi.adapter(String::class.java).nonNull()
    intAdapter = moshi.adapter(Int::class.java).nonNull()
  }

  override fun toString(): String {
    val builder = StringBuilder(45)
    builder.append("GeneratedJsonAdapter(").append("TouchScreenDiagnose.Report").append(')')
    return builder.toString()
  }

  override fun fromJson(reader: JsonReader): TouchScreenDiagnose.Report {
    var pass: Boolean? = null
    var title: String? = null
    var project: Int? = null
    var result: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> {
          pass = booleanAdapter.fromJson(reader)
              ?: throw JsonDataException("Non-null value 'pass' was null at ${reader.path}")
        }
        1 -> {
          title = stringAdapter.fromJson(reader)
              ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
        }
        2 -> {
          project = intAdapter.fromJson(reader)
              ?: throw JsonDataException("Non-null value 'project' was null at ${reader.path}")
        }
        3 -> {
          result = intAdapter.fromJson(reader)
              ?: throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // pass is the only required key; without it reading fails.
    val report = TouchScreenDiagnose.Report(
        pass = pass ?: throw JsonDataException("Required property 'pass' missing at ${reader.path}")
    )
    // Fields still null were absent and keep the defaults. For example, {"pass":true} yields title
    // "Touch screen", project 14 and result 1, while an explicit testResult is kept even if it
    // disagrees with pass.
    return report.copy(
        title = title ?: report.title,
        project = project ?: report.project,
        result = result ?: report.result
    )
  }

  override fun toJson(writer: JsonWriter, value: TouchScreenDiagnose.Report?) {

    if (value == null) {
      // Null reports are refused here; wrapping the adapter with nullSafe writes them as JSON null
      // instead.
      throw java.lang.NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pass")
    booleanAdapter.toJson(writer, value.pass)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("testProject")
    intAdapter.toJson(writer, value.project)
    writer.name("testResult")
    intAdapter.toJson(writer, value.result)
    writer.endObject()
  }
}
