/*
 * Stand-in for the native pjsip library libpjsua.so that org.pjsip.jni.PjsuaManager loads: it is
 * not available, so this library is empty and the module's Java side (stubs/java/org/pjsip/jni/
 * pjsua.java) does the stand-in's work: no telephone line is ever reached.
 *
 * Build: gcc -shared -fPIC -o target/native/libpjsua.so stubs/native/pjsua.c
 */
typedef int pjsua_stand_in;
