// Stand-in for the Tauri host's Android library (app.tauri.annotation), which no registry
// serves: only the annotations this plug-in uses, kept at run time so the host finds them.
package app.tauri.annotation

/** Marks a class the host loads as a plug-in. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TauriPlugin

/** Marks a plug-in method the page can call by its name. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Command

/** Marks a class that a command's arguments are parsed into. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class InvokeArg
