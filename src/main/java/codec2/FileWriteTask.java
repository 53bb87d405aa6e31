/*
 * Writes a string's bytes, encoded with the platform default charset, to a file through
 * BaseMath.writeFile when run.
 */
package codec2;

import java.io.File;

final class FileWriteTask implements Runnable {

    private File file;
    private String content;

    FileWriteTask(File file, String content) {
        this.file = file;
        this.content = content;
    }

    public final void run() {
        BaseMath.writeFile(file, content.getBytes());
    }
}
