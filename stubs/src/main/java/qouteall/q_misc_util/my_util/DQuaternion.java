// Small replacement for Immersive Portals' DQuaternion: a rotation as a unit quaternion.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

public record DQuaternion(double x, double y, double z, double w) {
    /** The rotation that turns the unit x, y and z axes into the given orthonormal axes. */
    public static DQuaternion fromAxes(Vec3 a, Vec3 b, Vec3 c) {
        double trace = a.f_82479_ + b.f_82480_ + c.f_82481_;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            return new DQuaternion((b.f_82481_ - c.f_82480_) / s, (c.f_82479_ - a.f_82481_) / s,
                    (a.f_82480_ - b.f_82479_) / s, s / 4);
        } else if (a.f_82479_ > b.f_82480_ && a.f_82479_ > c.f_82481_) {
            double s = Math.sqrt(1 + a.f_82479_ - b.f_82480_ - c.f_82481_) * 2;
            return new DQuaternion(s / 4, (b.f_82479_ + a.f_82480_) / s, (c.f_82479_ + a.f_82481_) / s,
                    (b.f_82481_ - c.f_82480_) / s);
        } else if (b.f_82480_ > c.f_82481_) {
            double s = Math.sqrt(1 + b.f_82480_ - a.f_82479_ - c.f_82481_) * 2;
            return new DQuaternion((b.f_82479_ + a.f_82480_) / s, s / 4, (c.f_82480_ + b.f_82481_) / s,
                    (c.f_82479_ - a.f_82481_) / s);
        }
        double s = Math.sqrt(1 + c.f_82481_ - a.f_82479_ - b.f_82480_) * 2;
        return new DQuaternion((c.f_82479_ + a.f_82481_) / s, (c.f_82480_ + b.f_82481_) / s, s / 4,
                (a.f_82480_ - b.f_82479_) / s);
    }

    public DQuaternion hamiltonProduct(DQuaternion o) {
        return new DQuaternion(w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }

    public Vec3 rotate(Vec3 v) {
        DQuaternion r = hamiltonProduct(new DQuaternion(v.f_82479_, v.f_82480_, v.f_82481_, 0))
                .hamiltonProduct(getConjugated());
        return new Vec3(r.x, r.y, r.z);
    }
}
