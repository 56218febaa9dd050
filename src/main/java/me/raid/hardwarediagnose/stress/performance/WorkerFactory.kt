/*
 * Builds stress workers through companion functions. A ping worker is named "ping " plus its
 * address, which InetAddress.getByName resolves when it is built. A file worker gets a file named
 * by a random non-negative-looking number inside the given directory. The random variants draw
 * from the caller's Random.
 */
package me.raid.hardwarediagnose.stress.performance

import java.io.File
import java.net.InetAddress
import java.util.Random
import me.raid.hardwarediagnose.util.AddressGenerator

class WorkerFactory {

    class PingWorkerFactory {
        companion object {

            fun createForAddress(address: String): StressWorker {
                val name = "ping $address"
                val inetAddress = InetAddress.getByName(address)
                return PingWorker(name, inetAddress)
            }

            fun createRandomAddress(random: Random): StressWorker = createForAddress(AddressGenerator.fromInt(Math.abs(random.nextInt())))
        }
    }

    class FileWorkerFactory {
        companion object {

            fun createForFile(file: File): StressWorker = FileWriteWorker(file)

            fun createRandomFile(dir: File, random: Random): StressWorker = createForFile(File(dir, Math.abs(random.nextInt()).toString()))
        }
    }

}
