/*
 * Returns a new LineReader for each call, which emits the given file's lines.
 */
package me.raid.hardwarediagnose.util.lines

import io.reactivex.Observable
import java.io.File

class LineReaderFactory {
    companion object DEFAULT {
        fun create(file: File): Observable<String> {
            return LineReader(file)
        }
    }
}
