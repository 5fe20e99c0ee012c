// Run by gmavenplus in generate-sources. Maven resolves AARs but puts none on a class path, so
// this unpacks each one, compiles src/main/res with the AARs' res/ through Debian's aapt (R
// classes for the AAR packages, and the resource package that Robolectric reads), and swaps each
// AAR for its classes.jar on the compile and test class paths.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def basedir = project.basedir
def resDirs = [new File(basedir, 'src/main/res')]
def packages = new LinkedHashSet<String>()
def jarHandler = new DefaultArtifactHandler('aar')
jarHandler.extension = 'aar'
jarHandler.addedToClasspath = true

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def out = new File(dir, e.name)
                if (e.isDirectory()) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(e) }
                // aapt 1 reads neither the <id> shorthand nor a format given again to a
                // framework attribute.
                if (e.name.startsWith('res/values')) {
                    out.text = out.text.replaceAll(/<id name=/, '<item type="id" name=')
                            .replaceAll(/<attr format="[^"]*" name="android:/, '<attr name="android:')
                }
            }
        }
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "$basedir/src/main/AndroidManifest.xml",
           '-I', project.properties['android.framework.res'],
           '-J', rDir.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// The checked-in R.java of the SDK's own package stays the one compiled.
new File(rDir, 'com/telrolin/authpaylibrary/R.java').delete()

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=${apk.path}
android_custom_package=com.telrolin.authpaylibrary
"""
