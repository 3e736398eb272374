// Android build steps Maven lacks: puts the AARs' classes on the class path, turns the app's and the
// libraries' res into R and a resources APK with Debian's aapt2, merges the Firebase components into
// the manifest, generates the view binding classes and the Robolectric test config.
import groovy.xml.XmlParser
import groovy.xml.XmlUtil
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def pkg = project.properties['app.package']
def base = project.basedir
def target = new File(project.build.directory)
def genR = new File(target, 'generated-sources/r')
def genBinding = new File(target, 'generated-sources/viewbinding')
def aarRoot = new File(target, 'aars')
def compiled = new File(target, 'aapt2'); compiled.mkdirs()

def run = { List cmd ->
    def proc = cmd.collect { it.toString() }.execute()
    def out = new StringBuffer(), err = new StringBuffer()
    proc.consumeProcessOutput(out, err)
    if (proc.waitFor() != 0) throw new RuntimeException("${cmd.join(' ')}\n$out\n$err")
}
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}
def zipFiles = { File out, Map<String, File> entries ->
    out.withOutputStream { os ->
        new ZipOutputStream(os).withCloseable { z ->
            entries.each { name, f -> z.putNextEntry(new ZipEntry(name)); z << f.bytes; z.closeEntry() }
        }
    }
}

// 1. AARs: unpack, point the artifact at its classes (with libs/*.jar merged) and put it on the class path.
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'
def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def jar = new File(dir, 'classes.jar')
    def extra = (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }
    if (extra || !jar.exists()) {
        def merged = new File(dir, 'merged.jar')
        if (!merged.exists()) {
            def seen = [] as Set
            merged.withOutputStream { os ->
                new ZipOutputStream(os).withCloseable { z ->
                    ([jar] + extra).findAll { it.exists() }.each { j ->
                        new ZipFile(j).withCloseable { zf ->
                            zf.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                                z.putNextEntry(new ZipEntry(e.name)); z << zf.getInputStream(e); z.closeEntry()
                            }
                        }
                    }
                }
            }
        }
        jar = merged
    }
    a.file = jar
    a.artifactHandler = handler
    libs << dir
}

// 2. Manifest: the app's, with the Firebase and Play services components of the libraries.
def ns = new groovy.xml.Namespace('http://schemas.android.com/apk/res/android', 'android')
def manifest = new XmlParser(false, false).parse(new File(base, 'src/main/AndroidManifest.xml'))
def app = manifest.application[0]
def discovery = null
libs.findAll { it.name.startsWith('com.google.firebase') || it.name.startsWith('com.google.android.gms') }.each { dir ->
    def m = new File(dir, 'AndroidManifest.xml')
    if (!m.exists()) return
    def lib = new XmlParser(false, false).parse(m)
    lib.application[0]?.children()?.each { node ->
        def name = node.attribute('android:name')
        def same = app.children().find { it.name() == node.name() && it.attribute('android:name') == name }
        if (name == 'com.google.firebase.components.ComponentDiscoveryService' && same) {
            node.children().each { same.append(it) }
        } else if (!same) {
            app.append(node)
        }
    }
}
def mergedManifest = new File(target, 'AndroidManifest.xml')
mergedManifest.text = XmlUtil.serialize(manifest).replace('${applicationId}', pkg)

// 3. Resources: compile each res folder, link them against the framework into R and a resources APK.
def framework = new File(target, 'framework.apk')
if (!framework.exists()) {
    def fw = new File(target, 'framework')
    zipFiles(framework, ['AndroidManifest.xml': new File(fw, 'AndroidManifest.xml'), 'resources.arsc': new File(fw, 'resources.arsc')])
}
def overlays = []
def extraPackages = []
libs.reverse().each { dir ->
    def res = new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.text.trim()) {
        extraPackages << new XmlParser(false, false).parse(new File(dir, 'AndroidManifest.xml')).attribute('package')
    }
    if (!res.exists() || !res.list()) return
    def flat = new File(compiled, dir.name + '.zip')
    if (!flat.exists()) run(['aapt2', 'compile', '--dir', res, '-o', flat])
    overlays << flat
}
def appFlat = new File(compiled, 'app.zip')
appFlat.delete()
run(['aapt2', 'compile', '--dir', new File(base, 'src/main/res'), '-o', appFlat])
overlays << appFlat
genR.deleteDir(); genR.mkdirs()
def link = ['aapt2', 'link', '-I', framework, '--manifest', mergedManifest, '--auto-add-overlay',
            '--java', genR, '--emit-ids', new File(target, 'ids.txt'), '-o', new File(target, 'resources.ap_')]
if (extraPackages) link += ['--extra-packages', extraPackages.unique().join(':')]
overlays.each { link += ['-R', it] }
run(link)
// aapt2 leaves the names of inline resources ($name__N) out of R.java, while the code names one.
def rJava = new File(genR, pkg.replace('.', '/') + '/R.java')
def inline = new File(target, 'ids.txt').readLines().findAll { it.startsWith(pkg + ':') && it.contains('/$') }
inline.each { line ->
    def (type, rest) = line.substring(pkg.length() + 1).split('/', 2)
    def (name, value) = rest.split(' = ')
    rJava.text = rJava.text.replace("public static final class $type {", "public static final class $type {\n    public static final int $name=$value;")
}

// 4. View binding: a class per layout with a field per @+id, as the Android build writes them.
genBinding.deleteDir()
def bindingDir = new File(genBinding, pkg.replace('.', '/') + '/databinding'); bindingDir.mkdirs()
def camel = { String s -> s.split('_').findAll { it }.withIndex().collect { w, i -> i ? w.capitalize() : w }.join('') }
def className = { String layout -> camel(layout).capitalize() + 'Binding' }
def viewType = { String tag ->
    if (tag.contains('.')) return tag
    if (tag in ['View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView']) return 'android.view.' + tag
    if (tag == 'WebView') return 'android.webkit.WebView'
    return 'android.widget.' + tag
}
new File(base, 'src/main/res/layout').listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
    def layout = f.name - '.xml'
    def root = new XmlParser(false, false).parse(f)
    def rootType = viewType(root.name())
    def fields = []
    def visit
    visit = { node, isRoot ->
        def id = node.attribute('android:id')
        if (id && id.contains('id/')) {
            def name = id.substring(id.indexOf('/') + 1)
            def type = node.name() == 'include' ?
                    "${pkg}.databinding." + className(node.attribute('layout').substring(8)) : viewType(node.name())
            fields << [name: name, field: camel(name), type: type, root: isRoot, include: node.name() == 'include']
        }
        node.children().findAll { it instanceof Node }.each { visit(it, false) }
    }
    visit(root, true)
    def cls = className(layout)
    def sb = new StringBuilder()
    sb << "package ${pkg}.databinding;\n\n"
    sb << "public final class $cls implements androidx.viewbinding.ViewBinding {\n"
    sb << "  private final $rootType rootView;\n"
    fields.each { sb << "  public final ${it.type} ${it.field};\n" }
    sb << "  private $cls($rootType rootView${fields.collect { ", ${it.type} ${it.field}" }.join('')}) {\n"
    sb << "    this.rootView = rootView;\n"
    fields.each { sb << "    this.${it.field} = ${it.field};\n" }
    sb << "  }\n"
    sb << "  @Override public $rootType getRoot() { return rootView; }\n"
    sb << "  public static $cls inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n"
    sb << "  public static $cls inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n"
    sb << "    android.view.View root = inflater.inflate(${pkg}.R.layout.$layout, parent, false);\n"
    sb << "    if (attachToParent) parent.addView(root);\n"
    sb << "    return bind(root);\n  }\n"
    sb << "  public static $cls bind(android.view.View rootView) {\n"
    fields.each {
        if (it.root) {
            sb << "    ${it.type} ${it.field} = (${it.type}) rootView;\n"
        } else if (it.include) {
            sb << "    android.view.View ${it.field}View = rootView.findViewById(${pkg}.R.id.${it.name});\n"
            sb << "    if (${it.field}View == null) throw new NullPointerException(\"Missing required view with ID: ${it.name}\");\n"
            sb << "    ${it.type} ${it.field} = ${it.type}.bind(${it.field}View);\n"
        } else {
            sb << "    ${it.type} ${it.field} = androidx.viewbinding.ViewBindings.findChildViewById(rootView, ${pkg}.R.id.${it.name});\n"
            sb << "    if (${it.field} == null) throw new NullPointerException(\"Missing required view with ID: ${it.name}\");\n"
        }
    }
    sb << "    return new $cls(($rootType) rootView${fields.collect { ", ${it.field}" }.join('')});\n  }\n}\n"
    new File(bindingDir, cls + '.java').text = sb.toString()
}
project.addCompileSourceRoot(genR.path)
project.addCompileSourceRoot(genBinding.path)
project.addCompileSourceRoot(new File(base, 'stubs/src/main/java').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/src/test/java').path)

// 5. Robolectric finds the app's manifest, resources and package through this file.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${mergedManifest.path}\nandroid_resource_apk=${new File(target, 'resources.ap_').path}\nandroid_custom_package=$pkg\n"
