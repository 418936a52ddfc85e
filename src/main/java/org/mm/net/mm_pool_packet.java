package org.mm.net;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.mm.core.mm_pool_element;
import org.mm.core.mm_streambuf;

/**
 * packet package pool realization,default as memb single thread.
 */
public class mm_pool_packet {

    /**
     * Trimming starts when more than 75 percent of chunks are idle and then removes up to 25
     * percent of all chunks.
     */
    public static final float MM_POOL_PACKET_RATE_TRIM_BORDER_DEFAULT = 0.75f;
    public static final float MM_POOL_PACKET_RATE_TRIM_NUMBER_DEFAULT = 0.25f;

    // pool element callback
    static final class mm_pool_packet_elem_callback extends mm_pool_element.mm_pool_element_callback {
        mm_pool_packet_elem_callback(mm_pool_packet _p) {
            obj = _p;
        }

        // constructor / destructor
        @Override
        public void alloc(Object obj,Object u,Object v) {
        }

        @Override
        public void relax(Object obj,Object u,Object v) {
        }
    }

    /**
     * Lengths are set before overdraft, which takes the packet's buffer space from the chunk using
     * them. The chunk is grown first when the packet does not fit behind pptr: growing gives the
     * chunk a new array and leaves queued packets their bytes in the old one, where the compaction
     * in overdraft would move bytes under them.
     */
    public static void chunk_produce(mm_streambuf p, mm_pool_packet_elem v,
                                     int hlength, int blength) {
        v.init();
        // assign
        v.streambuf = p;
        v.packet.hbuff.length = hlength;
        v.packet.bbuff.length = blength;
        p.try_increase(mm_packet.MM_MSG_BASE_HEAD_SIZE + hlength + blength);
        // stream
        mm_streambuf_packet.overdraft(p, v.packet);
    }

    // chunk basic function
    public static void chunk_recycle(mm_streambuf p, mm_pool_packet_elem v) {
        // stream
        mm_streambuf_packet.repayment(p, v.packet);
        // assign
        v.streambuf = null;
        v.destroy();
    }

    /**
     * A chunk counts as full once its put position passes 768 bytes, so the last packet may end
     * past 768.
     */
    public static boolean chunk_produce_complete(mm_streambuf p) {
        final int max_length = 768;
        return max_length < p.pptr;
    }

    /**
     * A chunk counts as drained once its get position passes 768, mirroring the produce limit.
     */
    public static boolean chunk_recycle_complete(mm_streambuf p) {
        final int max_length = 768;
        return max_length < p.gptr;
    }

    public mm_pool_element pool_element = new mm_pool_element();
    /**
     * pool holds every chunk; used holds chunks handed out as new; idle holds drained chunks ready
     * for reuse.
     */
    public LinkedHashSet<mm_streambuf> pool = new LinkedHashSet<mm_streambuf>();
    public LinkedHashSet<mm_streambuf> used = new LinkedHashSet<mm_streambuf>();
    public LinkedHashSet<mm_streambuf> idle = new LinkedHashSet<mm_streambuf>();
    public mm_streambuf current = null;
    // rate_trim_border
    public float rate_trim_border = MM_POOL_PACKET_RATE_TRIM_BORDER_DEFAULT;
    // rate_trim_number
    public float rate_trim_number = MM_POOL_PACKET_RATE_TRIM_NUMBER_DEFAULT;

    public void init() {
        pool_element.init();
        pool.clear();
        used.clear();
        idle.clear();
        // current
        current = null;
        // rate_trim_border
        rate_trim_border = MM_POOL_PACKET_RATE_TRIM_BORDER_DEFAULT;
        // rate_trim_number
        rate_trim_number = MM_POOL_PACKET_RATE_TRIM_NUMBER_DEFAULT;
        // assign_element_type
        pool_element.assign_element_type(mm_pool_packet_elem.class);
        // assign_callback
        pool_element.assign_callback(new mm_pool_packet_elem_callback(this));
    }

    public void destroy() {
        chunk_clear();
        pool_element.destroy();
        pool.clear();
        used.clear();
        idle.clear();
        // current
        current = null;
        // rate_trim_border
        rate_trim_border = MM_POOL_PACKET_RATE_TRIM_BORDER_DEFAULT;
        // rate_trim_number
        rate_trim_number = MM_POOL_PACKET_RATE_TRIM_NUMBER_DEFAULT;
    }

    // assign_chunk_size
    public void assign_chunk_size(int chunk_size) {
        pool_element.assign_chunk_size(chunk_size);
    }

    // rate_trim_border
    public void assign_rate_trim_border(float rate_trim_border) {
        this.rate_trim_border = rate_trim_border;
    }

    // rate_trim_number
    public void assign_rate_trim_number(float rate_trim_number) {
        this.rate_trim_number = rate_trim_number;
    }

    public mm_streambuf chunk_add() {
        mm_streambuf e = new mm_streambuf();
        e.init();
        // insert
        pool.add(e);
        return e;
    }

    public void chunk_rmv(mm_streambuf e) {
        // remove
        pool.remove(e);
        e.destroy();
    }

    public void chunk_clear() {
        Iterator<mm_streambuf> it = pool.iterator();
        while (it.hasNext()) {
            mm_streambuf e = it.next();
            // remove
            it.remove();
            e.destroy();
        }
    }

    // constructor
    public mm_pool_packet_elem produce(int hlength, int blength) {
        mm_pool_packet_elem v = (mm_pool_packet_elem) pool_element.produce();
        // current
        mm_streambuf e = current;
        if (null == e) {
            // idle
            e = idle.isEmpty() ? null : idle.iterator().next();
            if (null != e) {
                idle.remove(e);
            }
            if (null == e) {
                // new chunk
                e = chunk_add();
                // used
                used.add(e);
            }
            // current
            current = e;
        }
        // produce
        chunk_produce(e, v, hlength, blength);
        // check used
        if (chunk_produce_complete(e)) {
            // current
            current = null;
        }
        return v;
    }

    // destructor
    public void recycle(mm_pool_packet_elem v) {
        // recycle chunk
        mm_streambuf e = v.streambuf;
        chunk_recycle(e, v);
        // check used
        if (chunk_recycle_complete(e)) {
            // trim pool
            e.reset();
            // used
            used.remove(e);
            // idle
            idle.add(e);

            // Sizes are floats so the ratio is not cut to 0. Example: 8 chunks with 7 idle gives
            // 0.875 above 0.75, so (int)(0.25 * 8) = 2 idle chunks are removed.
            final float idle_sz = idle.size();
            final float memb_sz = pool.size();
            final int trim_number = (int) (rate_trim_number * memb_sz);
            if (idle_sz / memb_sz > rate_trim_border) {
                Iterator<mm_streambuf> it = idle.iterator();
                for (int i = 0; it.hasNext() && i < trim_number; ++i) {
                    // rmv
                    e =it.next();
                    // remove
                    it.remove();
                    chunk_rmv(e);
                }
            }
        }
        // recycle
        pool_element.recycle(v);
    }

    public static class mm_pool_packet_elem {
        // packet
        // ss_remote
        // streambuf
        // extra_data
        public mm_packet  packet = new mm_packet();
        public mm_sockaddr ss_remote = new mm_sockaddr();
        public mm_streambuf streambuf = new mm_streambuf();
        public Object obj = null;

        public void init() {
            packet.init();
            ss_remote.init();
            // a recycled element has no streambuf until chunk_produce gives it its chunk
            if (streambuf != null) {
                streambuf.init();
            }
            obj = null;
        }

        public void destroy() {
            packet.destroy();
            ss_remote.destroy();
            // a detached element has no streambuf
            if (streambuf != null) {
                streambuf.destroy();
            }
            obj = null;
        }

        public void reset() {
            packet.reset();
            ss_remote.reset();
            streambuf.reset();
            obj = null;
        }
    }

}
