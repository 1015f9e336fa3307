/*
 * Holds the custom permission name that ServerVideolock requires of any app sending its
 * broadcasts.
 */
package cn.com.quarolin.efangpartner;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "cn.com.quarolin.efangpartner.permission.JPUSH_MESSAGE"; //PERMISION
    }
}
