package org.mm.core;

public class mm_errno {
	/**
	 * Each thread has its own error code.
	 */
	public static ThreadLocal<Integer> g_thread_error_code = new ThreadLocal<Integer>();

	public static void set_code(int code) {
		g_thread_error_code.set(code);
	}
	
	/**
	 * If this thread never called set_code, get() returns null and unboxing it throws
	 * NullPointerException.
	 */
	public static int  get_code() {
		return  g_thread_error_code.get();
	}
	
	
	/**
	 * The numbers follow Linux errno values, which leave 41 and 58 unused.
	 */
	public final static int MM_EPERM           = 1;                /* Operation not permitted */
	public final static int MM_ENOENT          = 2;                /* No such file or directory */
	public final static int MM_ESRCH           = 3;                /* No such process */
	public final static int MM_EINTR           = 4;                /* Interrupted system call */
	public final static int MM_EIO             = 5;                /* I/O error */
	public final static int MM_ENXIO           = 6;                /* No such device or address */
	public final static int MM_E2BIG           = 7;                /* Arg list too long */
	public final static int MM_ENOEXEC         = 8;                /* Exec format error */
	public final static int MM_EBADF           = 9;                /* Bad file number */
	public final static int MM_ECHILD          = 10;               /* No child processes */
	public final static int MM_EAGAIN          = 11;               /* Try again */
	/**
	 * Same value as MM_EAGAIN, so the two cannot be told apart.
	 */
	public final static int MM_EWOULDBLOCK     = MM_EAGAIN;        /* Operation would block */
	public final static int MM_ENOMEM          = 12;               /* Out of memory */
	public final static int MM_EACCES          = 13;               /* Permission denied */
	public final static int MM_EFAULT          = 14;               /* Bad address */
	public final static int MM_ENOTBLK         = 15;               /* Block device required */
	public final static int MM_EBUSY           = 16;               /* Device or resource busy */
	public final static int MM_EEXIST          = 17;               /* File exists */
	public final static int MM_EXDEV           = 18;               /* Cross-device link */
	public final static int MM_ENODEV          = 19;               /* No such device */
	public final static int MM_ENOTDIR         = 20;               /* Not a directory */
	public final static int MM_EISDIR          = 21;               /* Is a directory */
	public final static int MM_EINVAL          = 22;               /* Invalid argument */
	public final static int MM_ENFILE          = 23;               /* File table overflow */
	public final static int MM_EMFILE          = 24;               /* Too many open files */
	public final static int MM_ENOTTY          = 25;               /* Not a typewriter */
	public final static int MM_ETXTBSY         = 26;               /* Text file busy */
	public final static int MM_EFBIG           = 27;               /* File too large */
	public final static int MM_ENOSPC          = 28;               /* No space left on device */
	public final static int MM_ESPIPE          = 29;               /* Illegal seek */
	public final static int MM_EROFS           = 30;               /* Read-only file system */
	public final static int MM_EMLINK          = 31;               /* Too many links */
	public final static int MM_EPIPE           = 32;               /* Broken pipe */
	public final static int MM_EDOM            = 33;               /* Math argument out of domain of func */
	public final static int MM_ERANGE          = 34;               /* Math result not representable */
	public final static int MM_EDEADLK         = 35;               /* Resource deadlock would occur */
	public final static int MM_EDEADLOCK       = MM_EDEADLK;    
	public final static int MM_ENAMETOOLONG    = 36;               /* File name too long */
	public final static int MM_ENOLCK          = 37;               /* No record locks available */
	public final static int MM_ENOSYS          = 38;               /* Function not implemented */
	public final static int MM_ENOTEMPTY       = 39;               /* Directory not empty */
	public final static int MM_ELOOP           = 40;               /* Too many symbolic links encountered */
	public final static int MM_ENOMSG          = 42;               /* No message of desired type */
	public final static int MM_EIDRM           = 43;               /* Identifier removed */
	public final static int MM_ECHRNG          = 44;               /* Channel number out of range */
	public final static int MM_EL2NSYNC        = 45;               /* Level 2 not synchronized */
	public final static int MM_EL3HLT          = 46;               /* Level 3 halted */
	public final static int MM_EL3RST          = 47;               /* Level 3 reset */
	public final static int MM_ELNRNG          = 48;               /* Link number out of range */
	public final static int MM_EUNATCH         = 49;               /* Protocol driver not attached */
	public final static int MM_ENOCSI          = 50;               /* No CSI structure available */
	public final static int MM_EL2HLT          = 51;               /* Level 2 halted */
	public final static int MM_EBADE           = 52;               /* Invalid exchange */
	public final static int MM_EBADR           = 53;               /* Invalid request descriptor */
	public final static int MM_EXFULL          = 54;               /* Exchange full */
	public final static int MM_ENOANO          = 55;               /* No anode */
	public final static int MM_EBADRQC         = 56;               /* Invalid request code */
	public final static int MM_EBADSLT         = 57;               /* Invalid slot */
	public final static int MM_EBFONT          = 59;               /* Bad font file format */
	public final static int MM_ENOSTR          = 60;               /* Device not a stream */
	public final static int MM_ENODATA         = 61;               /* No data available */
	public final static int MM_ETIME           = 62;               /* Timer expired */
	public final static int MM_ENOSR           = 63;               /* Out of streams resources */
	public final static int MM_ENONET          = 64;               /* Machine is not on the network */
	public final static int MM_ENOPKG          = 65;               /* Package not installed */
	public final static int MM_EREMOTE         = 66;               /* Object is remote */
	public final static int MM_ENOLINK         = 67;               /* Link has been severed */
	public final static int MM_EADV            = 68;               /* Advertise error */
	public final static int MM_ESRMNT          = 69;               /* Srmount error */
	public final static int MM_ECOMM           = 70;               /* Communication error on send */
	public final static int MM_EPROTO          = 71;               /* Protocol error */
	public final static int MM_EMULTIHOP       = 72;               /* Multihop attempted */
	public final static int MM_EDOTDOT         = 73;               /* RFS specific error */
	public final static int MM_EBADMSG         = 74;               /* Not a data message */
	public final static int MM_EOVERFLOW       = 75;               /* Value too large for defined data type */
	public final static int MM_ENOTUNIQ        = 76;               /* Name not unique on network */
	public final static int MM_EBADFD          = 77;               /* File descriptor in bad state */
	public final static int MM_EREMCHG         = 78;               /* Remote address changed */
	public final static int MM_ELIBACC         = 79;               /* Can not access a needed shared library */
	public final static int MM_ELIBBAD         = 80;               /* Accessing a corrupted shared library */
	public final static int MM_ELIBSCN         = 81;               /* .lib section in a.out corrupted */
	public final static int MM_ELIBMAX         = 82;               /* Attempting to link in too many shared libraries */
	public final static int MM_ELIBEXEC        = 83;               /* Cannot exec a shared library directly */
	public final static int MM_EILSEQ          = 84;               /* Illegal byte sequence */
	public final static int MM_ERESTART        = 85;               /* Interrupted system call should be restarted */
	public final static int MM_ESTRPIPE        = 86;               /* Streams pipe error */
	public final static int MM_EUSERS          = 87;               /* Too many users */
	public final static int MM_ENOTSOCK        = 88;               /* Socket operation on non-socket */
	public final static int MM_EDESTADDRREQ    = 89;               /* Destination address required */
	public final static int MM_EMSGSIZE        = 90;               /* Message too long */
	public final static int MM_EPROTOTYPE      = 91;               /* Protocol wrong type for socket */
	public final static int MM_ENOPROTOOPT     = 92;               /* Protocol not available */
	public final static int MM_EPROTONOSUPPORT = 93;               /* Protocol not supported */
	public final static int MM_ESOCKTNOSUPPORT = 94;               /* Socket type not supported */
	public final static int MM_EOPNOTSUPP      = 95;               /* Operation not supported on transport endpoint */
	public final static int MM_EPFNOSUPPORT    = 96;               /* Protocol family not supported */
	public final static int MM_EAFNOSUPPORT    = 97;               /* Address family not supported by protocol */
	public final static int MM_EADDRINUSE      = 98;               /* Address already in use */
	public final static int MM_EADDRNOTAVAIL   = 99;               /* Cannot assign requested address */
	public final static int MM_ENETDOWN        = 100;              /* Network is down */
	public final static int MM_ENETUNREACH     = 101;              /* Network is unreachable */
	public final static int MM_ENETRESET       = 102;              /* Network dropped connection because of reset */
	public final static int MM_ECONNABORTED    = 103;              /* Software caused connection abort */
	public final static int MM_ECONNRESET      = 104;              /* Connection reset by peer */
	public final static int MM_ENOBUFS         = 105;              /* No buffer space available */
	public final static int MM_EISCONN         = 106;              /* Transport endpoint is already connected */
	public final static int MM_ENOTCONN        = 107;              /* Transport endpoint is not connected */
	public final static int MM_ESHUTDOWN       = 108;              /* Cannot send after transport endpoint shutdown */
	public final static int MM_ETOOMANYREFS    = 109;              /* Too many references: cannot splice */
	public final static int MM_ETIMEDOUT       = 110;              /* Connection timed out */
	public final static int MM_ECONNREFUSED    = 111;              /* Connection refused */
	public final static int MM_EHOSTDOWN       = 112;              /* Host is down */
	public final static int MM_EHOSTUNREACH    = 113;              /* No route to host */
	public final static int MM_EALREADY        = 114;              /* Operation already in progress */
	public final static int MM_EINPROGRESS     = 115;              /* Operation now in progress */
	public final static int MM_ESTALE          = 116;              /* Stale file handle */
	public final static int MM_EUCLEAN         = 117;              /* Structure needs cleaning */
	public final static int MM_ENOTNAM         = 118;              /* Not a XENIX named type file */
	public final static int MM_ENAVAIL         = 119;              /* No XENIX semaphores available */
	public final static int MM_EISNAM          = 120;              /* Is a named type file */
	public final static int MM_EREMOTEIO       = 121;              /* Remote I/O error */
	public final static int MM_EDQUOT          = 122;              /* Quota exceeded */
	public final static int MM_ENOMEDIUM       = 123;              /* No medium found */
	public final static int MM_EMEDIUMTYPE     = 124;              /* Wrong medium type */
	public final static int MM_ECANCELED       = 125;              /* Operation Canceled */
	public final static int MM_ENOKEY          = 126;              /* Required key not available */
	public final static int MM_EKEYEXPIRED     = 127;              /* Key has expired */
	public final static int MM_EKEYREVOKED     = 128;              /* Key has been revoked */
	public final static int MM_EKEYREJECTED    = 129;              /* Key was rejected by service */
	public final static int MM_EOWNERDEAD      = 130;              /* Owner died */
	public final static int MM_ENOTRECOVERABLE = 131;              /* State not recoverable */	
}
