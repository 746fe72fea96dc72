// Stand-in for Vosk's Model (vosk-android is not served here and no Portuguese model can be had):
// it only checks that the model folder is there, as the real one fails to load without it.
package org.vosk

import java.io.File
import java.io.IOException

class Model(caminho: String) {
    init {
        if (!File(caminho).isDirectory) throw IOException("não há modelo em $caminho")
    }
}
